package com.altatix.testpilot.agent.explorer

import com.altatix.ai.session.SavedResults
import com.altatix.ai.session.SessionEnd
import com.altatix.automator.scan.AriaNode
import com.altatix.automator.scan.AriaOutline
import com.altatix.automator.scan.ScreenRequest
import com.altatix.automator.web.OutlineCompactor
import com.altatix.testpilot.agent.TestPilotAgent
import com.altatix.testpilot.facts.ScreenAlignment

class ExplorerAgent(
    private val saved: SavedResults,
) : TestPilotAgent<ExplorerSession, SessionEnd> {
    /**
     * These must be set before said or stateKind runs, or reading them throws.
     */
    private lateinit var nodes: List<AriaNode>
    private lateinit var tree: String
    private lateinit var here: String
    private lateinit var url: String
    private var trees = 0

    private var alignment: ScreenAlignment? = null

    private fun stateKind(before: List<AriaNode>, after: List<AriaNode>, role: String): Pair<String, String?>? {
        // Dialogs, menus and listboxes in the tree, each with its optional quoted name.
        val opened =
            Regex(
                "^\\s*- (dialog|alertdialog|menu|listbox)(?: \"((?:[^\"\\\\]|\\\\.)*)\")?",
                RegexOption.MULTILINE,
            ).findAll(tree).map { it.groupValues[1] to it.groupValues[2].takeIf(String::isNotEmpty) }.toList()
        // Compared as sets, so a reorder or a repeated node alone counts as no change and gives
        // null, even if the tree shows an open dialog.
        if (after.toSet() == before.toSet()) return null
        // The kind is picked by priority, not position: dialog or alertdialog beats menu, which
        // beats listbox. Within a kind, the first one in the tree wins.
        opened.firstOrNull { it.first == "dialog" || it.first == "alertdialog" }
            ?.let { return "Dialog" to it.second }
        opened.firstOrNull { it.first == "menu" }
            ?.let { return "Menu" to it.second }
        opened.firstOrNull { it.first == "listbox" }
            ?.let { return "Options" to it.second }
        if (role == "tab") return "Tab" to null
        return "View" to null
    }

    private suspend fun said(
        head: String,
        title: String,
        focusRegion: String?,
        focusAfter: Int,
        oeb: List<ScreenRequest>,
        blocked: List<ScreenRequest>,
    ): String =
        buildString {
            val aligned = map()
            val actionable = nodes.count { it.role in AriaOutline.ACTIONABLE }
            // The count of unseen elements is left out when there is no alignment or it is zero.
            append(
                "$head. $actionable things to act on, ${oeb.size} requests" +
                    (aligned?.missing?.size?.takeIf { it > 0 }?.let { ", $it more the code renders here not seen yet" } ?: "") + ".",
            ).appendLine()
            append("Address: $url \u2014 $title (screen $here)").appendLine()
            if (oeb.isNotEmpty()) append("Its requests: " + oeb.joinToString(", ") { shortUrl(it) }).appendLine()
            if (blocked.isNotEmpty()) {
                append(
                    "Writes the page tried and the engine held back (nothing was sent): " +
                        blocked.joinToString(", ") { shortUrl(it) },
                ).appendLine()
            }
            val body =
                OutlineCompactor
                    .compact(tree, focusRegion, focusAfter)
            append("The page's tree:").appendLine()
            append(body).appendLine()
            // Saved only when compaction changed the text, so the counter advances only on saves:
            // page-000.yaml, page-001.yaml, and so on. Past 999, %03d widens to four digits.
            if (body != tree.trimEnd()) {
                val name = "page-%03d.yaml".format(trees++)
                val where = saved.save(name, tree)
                append("The whole tree is saved at $where: read_saved pages through it, or look with a region.")
                    .appendLine()
            }
            // The code engineer's map of what this screen can also show but was not seen yet.
            aligned?.missing?.takeIf { it.isNotEmpty() }?.let { gap ->
                append("The engineer's map (from the code) of what this screen can also show, not seen yet:").appendLine()
                gap.take(15).forEach { append("- ${it.said()}").appendLine() }
                // With 20 missing, 15 lines are listed, then "… 5 more".
                if (gap.size > 15) {
                    append("- … ${gap.size - 15} more: ask_engineer about them.").appendLine()
                }
            }
            aligned?.dataDriven?.takeIf { it.isNotEmpty() }?.let { data ->
                append(
                    "Records' data on screen (never a test's target): ${data.size} elements, such as " +
                        "${data.take(3).joinToString { it.said() }}.",
                ).appendLine()
            }
        }.trimEnd()
}
