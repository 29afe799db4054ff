package com.altatix.testpilot.agent.webexplore

import com.altatix.automator.scan.ScanEvent
import java.nio.file.Path
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** Passes [events] through, renumbering the screen and link ids on each [ScreenMapped]/[LinkFound] to one run-wide sequence. */
private fun renumbered(events: Flow<ScanEvent>, folder: Path): Flow<ScanEvent> = flow {
    // Both counters are pre-incremented, so the first screen and the first link are each numbered
    // 1, and the two sequences count separately.
    var screens = 0
    var links = 0
    events.collect { event ->
        when (event) {
            is ScanEvent.ScreenMapped -> emit(event.copy(screenId = folder.screenId(++screens)))
            is ScanEvent.LinkFound -> emit(event.copy(linkId = folder.linkId(++links)))
            else -> emit(event)
        }
    }
}
