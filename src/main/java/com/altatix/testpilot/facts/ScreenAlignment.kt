package com.altatix.testpilot.facts

import com.altatix.automator.scan.AriaNode
import com.altatix.automator.web.PageElement

/**
 * The page line and the code line are the same interface described two
 * ways. This is where they are made to answer to each other.
 *
 * **Matched elements.** Where the page and the code agree on a test id they
 * are joined by it. Everything else is joined by role and text, and page
 * nodes with blank names are never compared.
 *
 * **Data, not code.** Page nodes that could not be found in the code are
 * reported as data rendered as UI: the rows of a settings screen, the
 * messages of a conversation, every row of a table.
 *
 * The **missing** side is filtered to roles the code meant to be the
 * interface; an element with neither name nor test id only counts when it
 * is a dialog, tab panel or menu.
 */
data class ScreenAlignment(
    val matched: List<AlignedElement>,
    val missing: List<OutlineNode>,
    val dataDriven: List<AriaNode>,
) {

    /** Every list shows at most [maxItems] entries. */
    fun lines(maxItems: Int = MAX_SAID): String = buildString {
        if (missing.isNotEmpty()) {
            appendLine("What the code renders here that the page does not show yet:")
            missing.take(maxItems).forEach { appendLine("- ${it.said()}") }
            if (missing.size > maxItems) appendLine("- … ${missing.size - maxItems} more; screen_outline shows them all")
        }
        if (matched.isNotEmpty()) {
            appendLine(
                "Matched to the code (${matched.size}): " +
                    matched.take(maxItems)
                        .joinToString(", ") { "${it.role} \"${it.name}\" ${it.code.file}:${it.code.line}" } +
                    if (matched.size > maxItems) ", and ${matched.size - maxItems} more" else ""
            )
        }
        if (dataDriven.isNotEmpty()) {
            appendLine(
                "Data, not in the code (never a target): " +
                    dataDriven.take(maxItems).joinToString(", ") { "${it.role} \"${it.name}\"" } +
                    if (dataDriven.size > maxItems) ", and ${dataDriven.size - maxItems} more" else ""
            )
        }
    }.trimEnd()

    companion object {
        private const val MAX_SAID = 30

        /**
         * Roles that mean the code built an interface element, the ones that
         * are reported as missing when the page does not show them.
         */
        private val LOOKED_FOR = setOf(
            "button", "link", "tab", "tabpanel", "dialog", "menu", "menuitem", "option",
            "combobox", "heading", "textbox", "searchbox", "checkbox", "switch", "radio",
            "spinbutton",
        )

        fun of(
            page: List<AriaNode>,
            elements: List<PageElement>,
            outline: ScreenOutline,
        ): ScreenAlignment {
            // The taken indices refer to this filtered, de-duplicated list, not to page.
            val nodes = page.filter { it.name.isNotBlank() }.distinct()
            val taken = HashSet<Int>()
            val used = LinkedHashSet<OutlineNode>()
            val aligned = ArrayList<AlignedElement>()

            for (node in outline.nodes.filter { it.testId != null }) {
                val element = elements.firstOrNull { it.testId == node.testId } ?: continue
                used.add(node)
                // The code node counts as matched by test id even when no page node has its name.
                // A page node is only taken when its name is equal after normalising and, if the
                // element has a role, that role agrees.
                val i = nodes.indices.firstOrNull { i ->
                    i !in taken && same(nodes[i].name, element.name) &&
                        (element.role == null || nodes[i].role == element.role)
                }
                if (i != null) taken.add(i)
                aligned.add(AlignedElement(element.role ?: node.role, element.name, node, "test id"))
            }

            // Joins each page node not yet taken to the first named code node that fits it.
            fun pass(by: String, fits: (AriaNode, OutlineNode) -> Boolean) {
                for (i in nodes.indices) {
                    if (i in taken) continue
                    val node = nodes[i]
                    // The first fitting outline node wins. One outline node can absorb several
                    // page nodes, because used is a set.
                    val hit = outline.nodes.firstOrNull { o -> o.name != null && fits(node, o) } ?: continue
                    taken.add(i)
                    used.add(hit)
                    aligned.add(AlignedElement(node.role, node.name, hit, by))
                }
            }
            // The role-and-text pass runs first so that a node whose role also agrees claims the
            // page node. Otherwise the text-only pass would hand it to an earlier code node with
            // the same text.
            pass("role and text") { node, o -> node.role == o.role && text(o.name!!, node.name) }
            pass("text") { node, o -> text(o.name!!, node.name) }

            val missing = outline.nodes.filter { node ->
                node !in used && node.role in LOOKED_FOR &&
                    (node.name != null || node.testId != null || node.role in setOf("dialog", "tabpanel", "menu"))
            }
            // Whatever neither pass claimed is treated as data.
            val dataDriven = nodes.filterIndexed { i, _ -> i !in taken }

            return ScreenAlignment(
                aligned,
                missing.distinctBy { listOf(it.role, it.name, it.testId, it.condition) },
                dataDriven,
            )
        }

        /**
         * Text matches when one reads the other after normalising — exactly,
         * or where the code marks a truncated string with an ellipsis. Text
         * made only of ellipses matches nothing.
         */
        fun text(fixed: String, shown: String): Boolean {
            val code = fixed.normal()
            val page = shown.normal()
            if (code.isEmpty() || page.isEmpty()) return false
            if ('…' !in code) return code == page
            val parts = code.split('…').map { it.trim() }
            if (parts.all { it.isEmpty() }) return false
            // Regex.matches needs the whole page text to fit. For example, code "Delete … now"
            // becomes the pattern delete.*now, which matches "Delete all files now".
            return Regex(parts.joinToString(".*") { Regex.escape(it) }).matches(page)
        }

        private fun same(a: String, b: String) = a.normal() == b.normal()

        // For example, "  Save   changes:" normalises to "save changes". Trailing "..." is
        // stripped here, so only the '…' character splits in text.
        private fun String.normal() = replace(Regex("\\s+"), " ")
            .trim().trimEnd('.', ':', '*').lowercase()
    }
}
