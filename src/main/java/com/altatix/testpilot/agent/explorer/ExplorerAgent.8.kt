package com.altatix.testpilot.agent.explorer

import com.altatix.ai.session.SessionEnd
import com.altatix.automator.scan.AriaNode
import com.altatix.automator.scan.AriaOutline
import com.altatix.automator.scan.LinkFound
import com.altatix.automator.scan.NotFound
import com.altatix.automator.scan.ScanConfig
import com.altatix.automator.scan.ScanEvent
import com.altatix.automator.scan.ScanPaths
import com.altatix.automator.scan.ScannedScreen
import com.altatix.automator.scan.ScreenFound
import com.altatix.automator.scan.ScreenLink
import com.altatix.automator.scan.ScreenOpening
import com.altatix.automator.scan.ScreenRequest
import com.altatix.automator.web.ExplorePage
import com.altatix.automator.web.WebStep
import com.altatix.testpilot.agent.TestPilotAgent
import com.altatix.testpilot.agent.screen.ScreenAtlas
import com.altatix.testpilot.agent.webexplore.CoverageLedger

class ExplorerAgent(
    private val page: ExplorePage,
    private val ai: ExplorerExpert,
    private val gate: Gate,
    private val config: ScanConfig,
    private val atlas: ScreenAtlas,
    private val ledger: CoverageLedger,
    private val flows: List<String> = emptyList(),
    private val extra: List<String> = emptyList(),
    private val emit: suspend (ScanEvent) -> Unit,
) : TestPilotAgent<ExplorerSession, SessionEnd> {

    // The explored screen held in the browser right now.
    private var here: String = ""
    /**
     * These three are set together with here in keep, so they describe the same screen.
     */
    private var hereDepth: Int = 0
    private var hereSteps: List<WebStep> = emptyList()
    /**
     * keep reads this list rather than a parameter, so it must already hold the outline of the
     * screen being kept.
     */
    private var nodes: List<AriaNode> = emptyList()
    private var url: String = ""

    /**
     * Keep a screen that has just been read: picture it, record it, link to it from
     * where it was reached and from it to the screens it links to, and make it the
     * current screen.
     */
    private suspend fun keep(path: String, from: String, depth: Int, steps: List<WebStep>, label: String, title: String?, requests: List<ScreenRequest>, status: Int?, note: String?) {
        // Announce the screen before it is recorded.
        emit(ScreenOpening(path, depth, parent = from.takeIf { it != path }, note = note))
        // Every explored screen is kept as a picture of how it looked when reached.
        val picture = page.picture(config.folder.resolve("explore-%03d.jpg".format(atlas.picture()))) ?: config.folder.resolve("explore-missing.jpg")
        // The screen's heading: the highest-level non-blank heading on it.
        val heading = nodes.filter { it.role == "heading" && !it.name.isBlank() }.minByOrNull { it.level ?: 6 }?.name
        // Did the page actually say 404? A broken page may still answer with a success status.
        val said = if (status != null && status < 400 && NotFound.says(title, heading, "")) 404 else (status ?: 200)
        // Example: a status of 200 whose title or heading reads as not found is stored as 404. A
        // missing status is stored as 200 without that check.
        val screen = ScannedScreen(
            path = path, title = title, heading = heading, picture = picture,
            elements = nodes.filter { it.role in AriaOutline.ACTIONABLE && !it.name.isBlank() }.distinct(),
            requests = requests.distinct(), depth = depth, status = said, steps = steps,
        )
        emit(ScreenFound(screen))
        // A screen whose from is itself gets no incoming link.
        if (from != path) link(from, path, label)
        // Links on the page are the other screens it reaches.
        if (!path.contains('#')) {
            // The url filter here is what keeps the url!! below from throwing.
            for (n in nodes.filter { it.role == "link" && it.url != null }) {
                // A link that follow cannot resolve gives null and is skipped.
                val target = ScanPaths.follow(config.origin, path, n.url!!, n.name) ?: continue
                if (target != path) link(path, target, n.name)
            }
        }
        ledger.reached(path)
        // The current screen changes only after the screen and its links have been emitted.
        here = path
        hereDepth = depth
        hereSteps = steps
    }

    private suspend fun link(from: String, to: String, name: String?) {
        // LinkFound is emitted only when atlas.link returns true for the pair. A link from a
        // screen to itself is never recorded.
        if (from != to && atlas.link(from, to)) emit(LinkFound(ScreenLink(from, to, name)))
    }

}
