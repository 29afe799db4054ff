// Replacement for the maker's com.altatix.automator.scan.Scanner: written from this project's callers.
package com.altatix.automator.scan

import com.altatix.automator.web.WebDriver
import com.altatix.automator.web.WebStep
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/** The plain crawl, used when there is no AI explorer: it reads the app's screens and follows its links. */
class Scanner {
    /**
     * Opens the app read-only (writes are blocked) and walks it breadth first from the config's start
     * paths and hints, up to `maxScreens` screens. Per screen it emits [ScreenOpening], then
     * [ScreenFound] with a screenshot, the actions, the requests and the status (or [ScreenFailed]),
     * and a [LinkFound] per link to another screen of the app; it ends with [ScanEnded], `limited`
     * when screens were left unread.
     */
    fun scan(config: ScanConfig): Flow<ScanEvent> = flow {
        val origin = config.origin.trimEnd('/')
        val firsts = (config.start + config.hints).map { ScanPaths.normal(it) }.distinct()
        val driver = WebDriver.open(origin, firsts.firstOrNull() ?: "/", config.folder.resolve("steps"), config.session, account = config.account, readOnly = true)
        try {
            val queue = ArrayDeque(firsts.map { Triple(it, 0, null as String?) })
            val seen = firsts.toMutableSet()
            val linked = mutableSetOf<Pair<String, String>>()
            var screens = 0
            while (queue.isNotEmpty() && screens < config.maxScreens) {
                val (asked, depth, parent) = queue.removeFirst()
                emit(ScreenOpening(asked, depth, parent))
                val went = driver.perform(WebStep("navigate", value = asked))
                if (!went.passed) {
                    emit(ScreenFailed(asked, went.problem ?: "The page did not open."))
                    continue
                }
                val look = driver.snapshot()
                val traffic = driver.traffic()
                if (!look.url.startsWith(origin)) {
                    emit(ScreenFailed(asked, "It left the app for ${look.url}."))
                    continue
                }
                // A redirect names the screen by where it landed; a screen already read is not read twice.
                val path = ScanPaths.normal(look.url.removePrefix(origin).ifEmpty { "/" })
                if (path != asked && !seen.add(path)) continue
                val nodes = AriaOutline.parse(look.outline)
                val heading = nodes.filter { it.role == "heading" && it.name.isNotBlank() }.minByOrNull { it.level ?: 6 }?.name
                val picture = config.folder.resolve("screen-%03d.jpg".format(screens))
                val screen = ScannedScreen(
                    path = path,
                    title = look.title,
                    heading = heading,
                    screenshot = driver.picture(picture) ?: picture,
                    actions = nodes.filter { it.role in AriaOutline.ACTIONABLE && it.name.isNotBlank() }.distinct(),
                    requests = traffic.requests.distinct(),
                    depth = depth,
                    status = traffic.status ?: 200,
                )
                screens++
                emit(ScreenFound(screen))
                // Links are read from the anchors, so every href counts, shown in the outline or not.
                for (link in driver.elements().filter { it.tag == "a" && it.href != null }) {
                    val to = ScanPaths.follow(origin, path, link.href!!, link.name) ?: continue
                    if (to == path || !linked.add(path to to)) continue
                    emit(LinkFound(ScreenLink(path, to, link.name.ifBlank { null })))
                    if (seen.add(to)) queue.addLast(Triple(to, depth + 1, path))
                }
            }
            emit(ScanEnded(screens, linked.size, queue.isNotEmpty(), null))
        } finally {
            withContext(NonCancellable) { runInterruptible(Dispatchers.IO) { driver.close() } }
        }
    }
}
