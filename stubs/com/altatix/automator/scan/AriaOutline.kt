// Replacement for the maker's com.altatix.automator.scan.AriaOutline and AriaNode: written from this project's callers.
package com.altatix.automator.scan

/** One node of a page's ARIA snapshot: its [role], accessible [name], heading [level] and link [url]. */
data class AriaNode(val role: String, val name: String, val level: Int? = null, val url: String? = null)

/** Reads Playwright's ARIA snapshot YAML (`- heading "Clients" [level=1]`) into nodes. */
object AriaOutline {
    /** The roles a person acts on. */
    val ACTIONABLE: Set<String> = setOf(
        "button", "link", "textbox", "searchbox", "checkbox", "radio", "combobox", "listbox", "option",
        "menuitem", "menuitemcheckbox", "menuitemradio", "tab", "switch", "slider", "spinbutton", "treeitem",
    )

    private val ITEM = Regex("""^(\s*)- (.*)$""")
    private val HEAD = Regex("""^([a-z][a-zA-Z]*)(?: "((?:[^"\\]|\\.)*)")?((?: \[[^\]]*\])*)(?::\s*(.*))?$""")
    private val LEVEL = Regex("""\[level=(\d+)\]""")

    /** The outline's nodes in document order; a link's `/url:` child becomes its [AriaNode.url]. */
    fun parse(outline: String): List<AriaNode> {
        val nodes = mutableListOf<AriaNode>()
        // The last node at each indent, so a `/url:` line can reach its parent link.
        val open = ArrayDeque<Pair<Int, Int>>()
        for (line in outline.lines()) {
            val item = ITEM.matchEntire(line) ?: continue
            val indent = item.groupValues[1].length
            val text = unquote(item.groupValues[2].trim())
            while (open.isNotEmpty() && open.last().first >= indent) open.removeLast()
            if (text.startsWith("/url:")) {
                val parent = open.lastOrNull()?.second ?: continue
                nodes[parent] = nodes[parent].copy(url = text.removePrefix("/url:").trim().let(::unquote))
                continue
            }
            if (text.startsWith("/")) continue
            val head = HEAD.matchEntire(text) ?: continue
            val role = head.groupValues[1]
            val inline = head.groupValues[4].trim().let(::unquote)
            val name = head.groups[2]?.value?.replace("\\\"", "\"")?.replace("\\\\", "\\")
                ?: if (role == "text") inline else ""
            val level = LEVEL.find(head.groupValues[3])?.groupValues?.get(1)?.toInt()
            nodes += AriaNode(role, name, level)
            open.addLast(indent to nodes.lastIndex)
        }
        return nodes
    }

    // YAML quotes a line that holds characters such as ": "; Playwright then writes it as a quoted scalar.
    private fun unquote(text: String): String = when {
        text.length >= 2 && text.startsWith('\'') && text.endsWith('\'') -> text.substring(1, text.length - 1).replace("''", "'")
        text.length >= 2 && text.startsWith('"') && text.endsWith('"') && !text.endsWith("\\\"") ->
            text.substring(1, text.length - 1).replace("\\\"", "\"").replace("\\\\", "\\")
        else -> text
    }
}
