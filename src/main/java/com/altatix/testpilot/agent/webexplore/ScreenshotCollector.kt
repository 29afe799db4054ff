package com.altatix.testpilot.agent.webexplore

import com.altatix.automator.scan.LinkFound
import com.altatix.automator.scan.ScanEnded
import com.altatix.automator.scan.ScanEvent
import com.altatix.automator.scan.ScreenFound
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.runInterruptible
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.jvm.internal.Ref

/**
 * Collector that relocates each screenshot to `screen-NNN.jpg` before re-emitting
 * the event, counting screens and links en route, and stamping those counts onto
 * the terminating [ScanEnded].
 */
internal class ScreenshotCollector(
    private val folder: Path,
    private val screens: Ref.IntRef,
    private val downstream: FlowCollector<ScanEvent>,
    private val links: Ref.IntRef,
) : FlowCollector<ScanEvent> {
    /**
     * Counters are shared refs so the caller can read the totals after collection.
     */
    override suspend fun emit(event: ScanEvent) {
        when (event) {
            is ScreenFound -> {
                // The name uses the count before incrementing: the first screen is screen-000.jpg,
                // the eighth screen-007.jpg, and past 999 names grow to four digits.
                val target = folder.resolve("screen-%03d.jpg".format(screens.element))
                screens.element++
                val moved = runInterruptible(Dispatchers.IO) { event.screen.screenshot.moveScreenshot(target) }
                downstream.emit(ScreenFound(event.screen.copy(screenshot = moved)))
            }
            is LinkFound -> {
                links.element++
                downstream.emit(event)
            }
            is ScanEnded -> downstream.emit(event.copy(screens.element, links.element))
            else -> downstream.emit(event)
        }
    }

    private fun Path.moveScreenshot(target: Path): Path =
        // A failed move keeps the screenshot where it was, and that path is returned.
        runCatching {
            // Nothing is moved when the path already equals target or is not a regular file.
            if (this != target && Files.isRegularFile(this)) {
                Files.move(this, target, StandardCopyOption.REPLACE_EXISTING)
            }
            target
        }.getOrDefault(this)
}
