package com.altatix.testpilot.agent.explorer

import com.altatix.ai.session.SessionEnd
import com.altatix.automator.scan.AriaNode
import com.altatix.automator.scan.AriaOutline
import com.altatix.automator.web.ExplorePage
import com.altatix.automator.web.WebOutcome
import com.altatix.automator.web.WebStep
import com.altatix.testpilot.agent.TestPilotAgent
import com.altatix.testpilot.agent.screen.KeptScreen
import com.altatix.testpilot.agent.screen.ScreenAtlas
import com.altatix.testpilot.agent.screen.ScreenKeys
import com.altatix.testpilot.scenario.AppPage

class ExplorerAgent(
    private val page: ExplorePage,
    private val pages: List<AppPage>,
    private val atlas: ScreenAtlas,
) : TestPilotAgent<ExplorerSession, SessionEnd> {

    private var url = ""
    private var here = ""
    private var hereSteps: List<WebStep> = emptyList()
    private var hereDepth = 0
    private lateinit var tree: String
    private lateinit var nodes: List<AriaNode>
    private var typedOwn = false

    /** The optional scan walk; screens reached are recorded on it. */
    private var walk: Walk? = null

    private suspend fun observe(
        step: WebStep,
        role: String,
        outcome: WebOutcome?,
        navigated: Boolean,
        moved: String?,
    ): String {
        // Copy the earlier outline and path now, because the snapshot below overwrites tree, nodes
        // and url.
        val beforeNodes = nodes
        val beforeUrl = url
        val shot = page.snapshot()
        val traffic = page.traffic()
        // Requests are recorded before the exit check, so they count even when the page left the
        // app.
        seen(traffic.requests)
        val nextPath = pathOf(shot.url)
            ?: run {
                // The return comes before tree, nodes and url are updated, so the earlier screen
                // stays current.
                page.perform(WebStep("navigate", url = beforeUrl))
                return "It left the app (${shot.url}); went back to $beforeUrl."
            }
        tree = shot.outline
        nodes = AriaOutline.parse(tree)
        url = nextPath
        // Addresses are compared in their bare form rather than raw.
        val bare = { p: String -> p.substringBefore('#') }
        val label = step.name ?: moved ?: "page"
        // Only the part before '#' is compared, so "/a#x" and "/a#y" count as the same page unless
        // the step navigated.
        val pageChanged = navigated || bare(nextPath) != bare(beforeUrl)
        val what = moved ?: step.said()
        val (key, keptPath, reach) = if (pageChanged) {
            typedOwn = false
            Triple(ScreenKeys.key(nextPath, pages), nextPath, listOf(WebStep("navigate", url = nextPath)))
        } else {
            // With no in-place state found, nothing is kept and the current screen stays as it
            // was.
            val change = stateKind(beforeNodes, nodes, role) ?: run {
                val sameScreen = "$what: the page changed in place, nothing new to keep"
                return said(sameScreen, shot.title, null, 1, traffic.requests, traffic.blocked)
            }
            val (kind, evidence) = change
            // Whitespace is collapsed so the same label produces one key.
            val name = (evidence ?: label).replace(Regex("\\s+"), " ").trim()
            Triple(ScreenKeys.key(nextPath, pages, kind, name), ScreenKeys.statePath(nextPath, kind, name),
                hereSteps + step)
        }
        val fromHere = here
        // Staying on the same kept path keeps the depth; any other screen is one level deeper.
        val fromDepth = if (fromHere == keptPath) hereDepth else hereDepth + 1
        // Reserve only unknown keys; a false result leaves the screen unkept.
        val reserved = atlas.known(key) == null && atlas.reserve(key, KeptScreen(keptPath, fromDepth, reach))
        val hit = if (reserved) null else atlas.known(key)
        val head = if (hit == null && reserved) {
            keep(
                keptPath,
                fromHere,
                fromDepth,
                reach,
                label,
                shot.title,
                traffic.requests,
                if (pageChanged) traffic.status else null,
                "Exploring ${ScreenKeys.page(fromHere)}: $what",
            )
            "$what: new screen $keptPath kept (${atlas.size} kept in all)"
        } else if (hit == null) {
            // The depth is left as it was here, because nothing was kept.
            here = keptPath
            hereSteps = reach
            "$what: now on $keptPath, not kept: the scan's screens are spent"
        } else {
            link(fromHere, hit.path, label)
            here = hit.path
            hereDepth = hit.depth
            hereSteps = hit.reachedBy
            val where = if (hit.path == fromHere) "still on" else "back on"
            "$what: $where ${hit.path}, a screen already kept (route ${ScreenKeys.template(nextPath, pages)})"
        }
        // Record the current screen on the walk, once.
        walk?.screens?.let {
            if (here !in it) it.add(here)
        }
        return said(head, shot.title, null, 1, traffic.requests, traffic.blocked)
    }
}
