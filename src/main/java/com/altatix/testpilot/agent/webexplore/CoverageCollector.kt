package com.altatix.testpilot.agent.webexplore

import com.altatix.automator.scan.ScanCoverage
import com.altatix.automator.scan.ScanEnded
import com.altatix.automator.scan.ScanEvent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/** Records the coverage carried by [ScanEnded] in [coverage], still forwarding every event to [input]. */
internal fun coverageCollector(coverage: Ref.ObjectRef<ScanCoverage?>, input: WebExploreInput) = object : FlowCollector<ScanEvent> {
    override suspend fun emit(event: ScanEvent) {
        // If more than one ScanEnded arrives, the last one's coverage is kept. Every event is
        // forwarded either way.
        if (event is ScanEnded) coverage.element = event.coverage
        input.emit(event)
    }
}
