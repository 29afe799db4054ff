package com.altatix.testpilot.facts

/**
 * What the screen under test can tell us, in the language a tester reads:
 * the elements its source shows, what it shows instead in other states, and
 * the requests it makes.
 */
data class ScreenOutline(
    /** Paths of the files this outline was read from. */
    val files: List<String>,
    /** Testers' elements found in those files. */
    val nodes: List<OutlineNode> = emptyList(),
    /** What the screen shows instead in other states. */
    val states: List<OutlineState> = emptyList(),
    /** Network requests made from those files. */
    val calls: List<CodeCall> = emptyList(),
    /** Imports found in those files. */
    val imports: List<String> = emptyList(),
) {
    /**
     * Render for the AI user prompt.
     *
     * When there are more elements than fit in [maxItems], the ones with a
     * condition, an open target, a destination or a test id go first; the
     * rest are counted in a note telling the model to read the file.
     */
    fun lines(maxItems: Int = MAX_ITEMS): String {
        val weighted = nodes.filter {
            it.condition != null || it.opens != null || it.leadsTo != null || it.testId != null
        }
        val quiet = nodes - weighted.toSet()
        // Room for elements is what maxItems leaves after states and calls, but never less than
        // the weighted count capped at maxItems. With 150, 10 states and 5 calls, 300 weighted
        // give 150 and 20 weighted give 135.
        val room = (maxItems - states.size - calls.size).coerceAtLeast(weighted.size.coerceAtMost(maxItems))
        // Weighted elements come first, each group keeping source order, so a cut falls on quiet
        // ones first.
        val shown = (weighted + quiet).take(room)

        return buildList {
            add("Read from: ${files.joinToString()}")
            if (nodes.isNotEmpty()) add("Elements (${nodes.size}):")
            shown.forEach { add("- ${it.said()}") }
            if (shown.size < nodes.size) add(
                "- … ${nodes.size - shown.size} more elements with no condition or handler left out; read_code the file to see them.",
            )
            if (states.isNotEmpty()) add("States shown instead:")
            // States and calls are always rendered in full; only elements are cut.
            states.forEach { add("- ${it.said()}") }
            if (calls.isNotEmpty()) add("Requests:")
            calls.forEach { add("- ${it.said()}") }
        }.joinToString("\n")
    }

    companion object {
        val EMPTY = ScreenOutline(files = emptyList())

        /** Default cap on the items [lines] renders. */
        const val MAX_ITEMS = 150
    }
}
