package com.altatix.testpilot.testagent

import com.altatix.automator.web.OutlineCompactor
import com.altatix.automator.web.WebDriver
import com.altatix.automator.web.WebStep
import com.altatix.testpilot.TestAccess
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Looks at real web apps the way a user would: open the page, take its outline, fold that to fit
 * the agent's reading window.
 *
 * One browser per chat, kept open until the chat is closed or pointed at a different origin.
 */
class WebPageLooks(private val pictures: Path? = null) : PageLooks {

    private class Opened(val driver: WebDriver, val origin: String, val folder: Path)

    private val opened = ConcurrentHashMap<String, Opened>()
    private val locks = ConcurrentHashMap<String, Mutex>()

    /**
     * A per-chat mutex keeps looks in one chat from sharing the browser at once, while different
     * chats run in parallel.
     */
    override suspend fun look(
        chat: String,
        origin: String,
        path: String,
        access: TestAccess?,
        region: String?,
        page: Int,
    ): String = locks.getOrPut(chat) { Mutex() }.withLock {
        val driver = browser(chat, origin, path, access).driver
        val opening = driver.perform(WebStep(action = "navigate", value = path))
        val look = driver.snapshot()
        // Name the page by where the app put us, not where we asked for it — a redirect (`/` to
        // `/orders`) shows up in the text too.
        val reached = look.url.removePrefix(origin.trimEnd('/')).ifEmpty { "/" }
        val where = buildString {
            append("Looked at $reached")
            if (look.title.isNotBlank()) append(" — \"${look.title}\"")
            // Query strings are ignored, so asking for "/orders?x=1" and landing on "/orders" adds
            // no note.
            if (reached.substringBefore('?') != path.substringBefore('?')) {
                append(" (asked for $path; the app went to $reached)")
            }
            opening.problem?.let { append(". Opening it said: $it") }
            append('\n')
        }
        where + OutlineCompactor.compact(look.outline, region, page)
    }

    override suspend fun close(chat: String) {
        // Shut under the chat's lock, so a look going on finishes first; the lock goes with it.
        val lock = locks.getOrPut(chat) { Mutex() }
        lock.withLock {
            locks.remove(chat, lock)
            shut(chat)
        }
    }

    private suspend fun shut(chat: String) {
        // A chat with no open browser returns here, so closing it twice does nothing.
        val open = opened.remove(chat) ?: return
        runInterruptible(Dispatchers.IO) {
            runCatching { open.driver.close() }
            // The folder is deleted even if closing the driver throws, because that failure is
            // swallowed.
            open.folder.toFile().deleteRecursively()
        }
    }

    private suspend fun browser(chat: String, origin: String, start: String, access: TestAccess?): Opened {
        // Reuse only when the origin matches exactly; otherwise the old browser and its folder go
        // first.
        opened[chat]?.takeIf { it.origin == origin }?.let { return it }
        shut(chat) // a chat pointed at a different site starts from a clean browser

        val folder = runInterruptible(Dispatchers.IO) {
            // With a pictures root, each chat gets a fixed folder; otherwise a fresh temp folder.
            pictures?.resolve("looks")?.resolve(chat)?.also { Files.createDirectories(it) }
                ?: Files.createTempDirectory("test-agent-look")
        }
        val driver = try {
            WebDriver.open(
                origin = origin,
                start = start,
                folder = folder,
                session = access?.session,
                account = access?.account,
                readOnly = true,
                trace = true,
            )
        } catch (failed: Throwable) {
            // A browser that did not open leaves no folder behind.
            folder.toFile().deleteRecursively()
            throw failed
        }
        return Opened(driver, origin, folder).also { opened[chat] = it }
    }
}
