package com.altatix.testpilot.testagent

import com.altatix.automator.spec.FreePort
import com.altatix.automator.spec.PageScreencast
import com.altatix.automator.spec.ScreenFrame
import com.altatix.automator.spec.SpecEvent
import com.altatix.automator.spec.SpecRun
import com.altatix.automator.spec.SpecStatus
import com.altatix.client.response.TestChatPace
import com.altatix.client.response.TestChatRun
import com.altatix.client.response.TestChatRunStep
import com.altatix.client.response.TestChatWatch
import com.altatix.testpilot.TestAccess
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.channelFlow

/**
 * Runs a chat's test spec through [specs] and reports its progress as [TestChatRun] updates,
 * broadcasting the page's frames to the chat while it runs outside chrome.
 */
class SpecChatRunner(
    private val specs: (SpecRun) -> Flow<SpecEvent>,
    private val pictures: Path,
    private val screencast: (Int) -> Flow<ScreenFrame> = { port -> PageScreencast(port).frames() },
) : TestChatRunner {

    // One slot per chat; the newest frame wins.
    private val screens = ConcurrentHashMap<String, MutableSharedFlow<ScreenFrame>>()

    /** The chat's own slot, so it can be watched before its run has begun. */
    fun screen(chat: String): Flow<ScreenFrame> = screenOf(chat)

    private fun screenOf(chat: String) = screens.getOrPut(chat) {
        // With replay = 1, a watcher who joins mid-run gets the latest frame at once.
        MutableSharedFlow(replay = 1, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    }

    // Steps are keyed by index, so a step's later event replaces its earlier entry and moves it to
    // the end of the list.
    override fun run(chat: String, spec: String, origin: String, access: TestAccess?, watch: TestChatWatch): Flow<TestChatRun> =
        channelFlow {
            val folder = runInterruptible(Dispatchers.IO) {
                // Each run gets its own folder under the chat's folder, so files from separate
                // runs never collide.
                Files.createDirectories(pictures.resolve(safe(chat)).resolve(UUID.randomUUID().toString()))
            }

            // Sent before the port lookup and the spec start, so the chat shows the run as running
            // at once.
            var current = TestChatRun(state = "running")
            send(current)

            // Outside chrome the run gets a free port, and its frames are broadcast to the chat.
            val headless = watch.browser != "chrome"
            // Port lookup may block, so it runs on IO where cancellation can interrupt it. Chrome
            // runs get no port, and so no screencast.
            val port = if (headless) runInterruptible(Dispatchers.IO) { FreePort.find() } else null
            val slot = screenOf(chat)
            // With DROP_OLDEST a frame never waits for a slow reader.
            val frames = port?.let { p -> launch { screencast(p).collect { slot.tryEmit(it) } } }

            try {
                // A session file that no longer exists is not passed on.
                val live = access?.session?.takeIf { Files.exists(it) }
                specs(
                    SpecRun(
                        spec = spec,
                        origin = origin,
                        session = live,
                        headless = headless,
                        folder = folder,
                        port = port,
                        timeout = TestChatPace.millis(watch.pace).toDuration(DurationUnit.MILLISECONDS),
                    ),
                ).collect { event ->
                    current = when (event) {
                        // These events change nothing the chat reports.
                        is SpecEvent.Began -> current
                        is SpecEvent.TestEnded -> current
                        is SpecEvent.ActionEnded -> current
                        is SpecEvent.StepBegan ->
                            current.copy(
                                steps = current.steps.filterNot { it.index == event.index } +
                                    TestChatRunStep(event.index, event.title, "running"),
                                // A new step clears the current action.
                                action = null,
                            )
                        is SpecEvent.StepEnded ->
                            current.copy(
                                steps = current.steps.filterNot { it.index == event.index } +
                                    TestChatRunStep(
                                        event.index,
                                        event.title,
                                        if (event.error == null) "passed" else "failed",
                                        event.durationMs,
                                        event.error,
                                    ),
                            )
                        is SpecEvent.Failed ->
                            current.copy(
                                error = event.message,
                                line = event.line,
                                snippet = event.snippet,
                                screenshot = event.screenshot?.let { kept(chat, folder, it) },
                            )
                        is SpecEvent.ActionBegan -> current.copy(action = event.title)
                        is SpecEvent.Ended -> ended(current, event.status, event.durationMs, origin).copy(action = null)
                        is SpecEvent.CouldNotRun ->
                            current.copy(state = "could-not-run", error = event.reason, action = null)
                    }
                    // Every event resends the state, even the ones that leave it unchanged.
                    send(current)
                }
                // Give the screencast up to two seconds to finish, then stop it.
                frames?.let { withTimeoutOrNull(2.seconds) { it.join() } }
            } finally {
                // Also runs when the spec flow throws or the collector cancels; without it the
                // launched screencast would keep this channelFlow from completing.
                frames?.cancel()
            }
        }

    fun picture(chat: String, name: String): Path? {
        // A picture name is a single path segment and nothing climbs out of the chat's folder.
        if (!name.matches(Regex("[A-Za-z0-9._-]+")) || name.startsWith(".")) return null
        // Uses the same mapping as run, so it finds the folders run created.
        val folder = pictures.resolve(safe(chat))
        if (!Files.isDirectory(folder)) return null
        // Closing the listing releases the directory handle. The listing order is not defined, so
        // if several runs hold the same name, any one of them may be returned.
        Files.list(folder).use { runs ->
            return runs.map { it.resolve(name) }.filter { Files.isRegularFile(it) }.findFirst().orElse(null)
        }
    }

    /** The run's end state for the status its spec ended with. */
    private fun ended(run: TestChatRun, status: SpecStatus, durationMs: Long, origin: String): TestChatRun {
        val error = run.error
        // Checked before the failed case, so a failure whose text shows a refused or reset
        // connection or an unresolved name is reported as could-not-run.
        val unreachable = error != null && UNREACHED.any { error.contains(it) }
        return when {
            // A pass wins over any error recorded earlier in the run.
            status == SpecStatus.PASSED -> run.copy(state = "passed", durationMs = durationMs)
            unreachable -> run.copy(
                state = "could-not-run",
                error = "The app did not answer at $origin. Start it, then run the test again.",
                durationMs = durationMs,
            )
            // For example, TIMED_OUT with no earlier error becomes "The test timed out."
            status == SpecStatus.FAILED || status == SpecStatus.TIMED_OUT ->
                run.copy(
                    state = "failed",
                    error = error ?: "The test ${status.name.lowercase().replace('_', ' ')}.",
                    durationMs = durationMs,
                )
            else -> run.copy(
                state = "could-not-run",
                error = error ?: "The run was ${status.name.lowercase()}.",
                durationMs = durationMs,
            )
        }
    }

    /**
     * Keeps the failure screenshot in the run's folder under a fresh name, and says by what name
     * it was kept; null when it cannot be kept.
     */
    private fun kept(chat: String, folder: Path, screenshot: Path): String? =
        runCatching {
            // Gives names such as "failed-1a2b3c4d.png": eight characters from a random UUID.
            val name = "failed-${UUID.randomUUID().toString().take(8)}.png"
            // A screenshot already inside the folder is moved; one from elsewhere is copied.
            if (screenshot.startsWith(folder)) {
                // Any failure to move or copy makes the result null, so the run still reports its
                // error, without a screenshot.
                Files.move(screenshot, folder.resolve(name), StandardCopyOption.REPLACE_EXISTING)
            } else {
                Files.copy(screenshot, folder.resolve(name), StandardCopyOption.REPLACE_EXISTING)
            }
            name
        }.getOrNull()

    // Every character but letters, digits and '-' becomes '_', so "a/../b" maps to "a____b" and
    // stays a single segment under pictures.
    private fun safe(chat: String) = chat.replace(Regex("[^A-Za-z0-9-]"), "_")

    companion object {
        /** Error texts that mean the app under test could not be reached. */
        internal val UNREACHED = listOf("ERR_CONNECTION_REFUSED", "ECONNREFUSED", "ERR_CONNECTION_RESET", "ERR_NAME_NOT_RESOLVED")
    }
}
