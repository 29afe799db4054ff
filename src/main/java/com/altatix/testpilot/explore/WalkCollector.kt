/*
 * Turns the scan's event stream into a live, updated scan response, one event at a time. Each
 * branch hands walkChange a function that builds the next response from the current one using
 * copy, so no state is changed in place. Screen openings, finds and failures set or clear the
 * in-progress visit. The final coverage is also written to a shared reference for the caller.
 */
package com.altatix.testpilot.explore

import com.altatix.automator.scan.AgentActivity
import com.altatix.automator.scan.CoverageChanged
import com.altatix.automator.scan.LinkFound
import com.altatix.automator.scan.ScanCoverage
import com.altatix.automator.scan.ScanEnded
import com.altatix.automator.scan.ScanEvent
import com.altatix.automator.scan.ScreenFailed
import com.altatix.automator.scan.ScreenFound
import com.altatix.automator.scan.ScreenOpening
import com.altatix.client.response.TestScanActivity
import com.altatix.client.response.TestScanResponse
import com.altatix.client.response.TestScreenLinkResponse
import com.altatix.client.response.TestScreenVisit
import com.altatix.testpilot.explore.DefaultWebExplores.Companion.ACTIVITY
import com.altatix.testpilot.explore.DefaultWebExplores.Companion.walkChange
import com.altatix.testpilot.scenario.AppPage

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

/**
 * ended is written only when ScanEnded arrives, so after collection it stays null if the stream
 * never ends normally or ends without coverage.
 */
internal class WalkCollector(
    private val ended: Ref.ObjectRef<ScanCoverage?>,
    private val explores: DefaultWebExplores,
    private val project: String,
    private val first: TestScanResponse,
    private val pages: List<AppPage>,
) : FlowCollector<ScanEvent> {
    override suspend fun emit(event: ScanEvent) = when (event) {
        is ScreenOpening -> walkChange(explores, project, first) {
            it.copy(
                note = event.note ?: it.note,
                visit = TestScreenVisit(event.path, event.depth, event.parent),
            )
        }

        is ScreenFound -> walkChange(explores, project, first) {
            // The new screen's index is the count already recorded, so with three screens it gets
            // 3. visit is cleared because the opening has finished.
            it.copy(
                screens = it.screens + explores.screen(
                    it.screens.size,
                    event.screen,
                    first.origin,
                    pages,
                ),
                visit = null,
            )
        }

        is LinkFound -> walkChange(explores, project, first) {
            // A link without a name is stored with an empty string.
            it.copy(links = it.links + TestScreenLinkResponse(event.link.from, event.link.to, event.link.name.orEmpty()))
        }

        is ScreenFailed -> walkChange(explores, project, first) {
            // A failed path also ends the current visit.
            it.copy(failed = it.failed + (event.path to event.reason), visit = null)
        }

        is CoverageChanged -> walkChange(explores, project, first) {
            it.copy(coverage = Coverages.of(event.coverage, pages))
        }

        is AgentActivity -> walkChange(explores, project, first) {
            // takeLast keeps only the newest ACTIVITY entries, so once the list is full, each new
            // entry pushes out the oldest.
            it.copy(
                activity = (it.activity + TestScanActivity(
                    agent = event.agent,
                    kind = event.kind,
                    text = event.text,
                    tool = event.tool,
                    at = event.at,
                    session = event.id,
                    charter = event.charter,
                )).takeLast(ACTIVITY),
            )
        }

        is ScanEnded -> {
            // This is assigned before walkChange runs, so the reference holds the coverage even if
            // walkChange throws.
            ended.element = event.coverage
            walkChange(explores, project, first) {
                it.copy(
                    limited = event.limited,
                    coverage = event.coverage?.let { coverage -> Coverages.of(coverage, pages) },
                )
            }
        }
    }
}
