// Replacement for the maker's com.altatix.automator.web.OutlineCompactor: written from this project's callers.
package com.altatix.automator.web

/** Shortens an ARIA snapshot outline for a model to read. */
object OutlineCompactor {
    private const val ROWS = 20

    /**
     * Keeps only [region] (one outline line such as `dialog "New client"`, with what is under it) when
     * given, and folds each run of more than 20 sibling lines of one role to the [page]th 20 of them
     * (1-based). An outline with nothing to cut comes back trimmed and otherwise unchanged.
     */
    fun compact(outline: String, region: String?, page: Int): String {
        var lines = outline.trimEnd().lines()
        if (region != null) {
            val want = region.trim().removePrefix("- ").removeSuffix(":")
            val at = lines.indexOfFirst { it.trim().removePrefix("- ").removeSuffix(":").startsWith(want) }
            if (at < 0) return "No region \"$want\" on this page.\n" + outline.trimEnd()
            lines = lines.subList(at, next(lines, at, lines.size))
        }
        val out = mutableListOf<String>()
        fold(lines, 0, lines.size, page.coerceAtLeast(1), out)
        return out.joinToString("\n")
    }

    // Copies lines[from, to) into out, folding long runs of siblings and what lies under each line.
    private fun fold(lines: List<String>, from: Int, to: Int, page: Int, out: MutableList<String>) {
        var i = from
        while (i < to) {
            val indent = indentOf(lines[i])
            val role = roleOf(lines[i])
            // The run: following siblings (same indent, same role), each with its deeper lines.
            val starts = mutableListOf(i)
            var j = next(lines, i, to)
            while (role != null && j < to && indentOf(lines[j]) == indent && roleOf(lines[j]) == role) {
                starts += j
                j = next(lines, j, to)
            }
            val shown = if (starts.size <= ROWS) starts.indices else
                ((page - 1) * ROWS).coerceAtMost(starts.size).let { it until (it + ROWS).coerceAtMost(starts.size) }
            val pad = " ".repeat(indent)
            if (!shown.isEmpty() && shown.first > 0) out += "$pad- … ${shown.first} earlier ${role}s"
            for (k in shown) {
                val end = if (k + 1 < starts.size) starts[k + 1] else j
                out += lines[starts[k]]
                fold(lines, starts[k] + 1, end, page, out)
            }
            if (shown.isEmpty() || shown.last + 1 < starts.size) {
                val left = starts.size - (if (shown.isEmpty()) starts.size else shown.last + 1)
                out += if (shown.isEmpty()) "$pad- … no ${role}s on page $page (${starts.size} in all)" else "$pad- … $left more ${role}s (page ${page + 1})"
            }
            i = j
        }
    }

    private fun next(lines: List<String>, at: Int, to: Int): Int {
        val indent = indentOf(lines[at])
        return (at + 1 until to).firstOrNull { indentOf(lines[it]) <= indent } ?: to
    }

    private fun indentOf(line: String) = line.length - line.trimStart().length

    private fun roleOf(line: String): String? =
        line.trim().removePrefix("- ").takeWhile { it.isLetterOrDigit() || it == '/' }.ifEmpty { null }
}
