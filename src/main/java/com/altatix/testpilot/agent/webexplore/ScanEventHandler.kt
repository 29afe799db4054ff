/*
 * Records scan events into lists shared through the told mutex, then forwards every event to the
 * producer channel. Found screens go to both screens and scanned, found links go to links, and
 * other events are only forwarded.
 */
package com.altatix.testpilot.agent.webexplore

import com.altatix.automator.scan.LinkFound
import com.altatix.automator.scan.ScanEvent
import com.altatix.automator.scan.ScannedScreen
import com.altatix.automator.scan.ScreenFound
import com.altatix.automator.scan.ScreenLink
import com.altatix.testpilot.agent.webexplore.resume.ResumedScreen
import com.altatix.testpilot.scenario.AppPage

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class ScanEventHandler(
    private val told: Mutex,
    private val screens: MutableList<ResumedScreen>,
    private val agent: WebExploreAgent,
    private val pages: List<AppPage>,
    private val scanned: MutableList<ScannedScreen>,
    private val links: MutableList<ScreenLink>,
    private val channel: ProducerScope<ScanEvent>
) {
    suspend operator fun invoke(event: ScanEvent) {
        // Holding the lock makes the list updates and the send one step, so the lists and the
        // channel see concurrent events in the same order.
        told.withLock {
            when (event) {
                is ScreenFound -> {
                    val screen = event.screen
                    // the screenshot file name is numbered by the count of screens scanned so far
                    screens += ResumedScreen(
                        agent.key(screen.path, pages),
                        screen.path,
                        screen.title,
                        screen.heading,
                        "screen-%03d.jpg".format(scanned.size),
                        screen.actions,
                        screen.requests,
                        screen.depth,
                        screen.status,
                        screen.reachedBy
                    )
                    // Adding to scanned after the name is built makes the first screen
                    // screen-000.jpg and the second screen-001.jpg.
                    scanned += screen
                }
                is LinkFound -> links += event.link
                else -> Unit
            }
            // Sending inside the lock means a full channel blocks every other handler call until
            // the consumer takes this event.
            channel.send(event)
        }
    }
}
