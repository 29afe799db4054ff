/*
 * Routes scan events: a scan's end records whether it was limited, and each found screen is logged
 * as reached and remembered by key before forwarding.
 */
package com.altatix.testpilot.agent.webexplore

import com.altatix.automator.scan.ScanEnded
import com.altatix.automator.scan.ScanEvent
import com.altatix.automator.scan.ScreenFound
import com.altatix.testpilot.agent.screen.ScreenKeys
import com.altatix.testpilot.scenario.AppPage

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

internal class EventRouter(
    private val limited: Ref.BooleanRef,
    private val ledger: CoverageLedger,
    private val seen: LinkedHashMap<String, String>,
    private val pages: List<AppPage>,
    private val next: suspend (ScanEvent) -> Unit,
) : FlowCollector<ScanEvent> {
    override suspend fun emit(event: ScanEvent) {
        // ScanEnded stops here and is never passed to next; all other events are forwarded.
        when (event) {
            is ScanEnded -> limited.element = event.limited
            is ScreenFound -> {
                ledger.reached(event.screen.path)
                // A repeated key overwrites the stored path but keeps its first insertion
                // position.
                seen[ScreenKeys.key(event.screen.path, pages)] = event.screen.path
                next(event)
            }
            else -> next(event)
        }
    }
}
