package com.altatix.testpilot.plan

import com.altatix.client.response.TestScreenResponse
import com.altatix.testpilot.scenario.ApiEndpoint
import com.altatix.testpilot.scenario.AppPage
import com.altatix.testpilot.scenario.RouteMatch
import com.altatix.testpilot.scenario.SourceExcerpt

/**
 * Collects and trims the real source a plan might cite - gathered from
 * the requests the screens made and the screens' own code locations - so
 * the model has the implementation's actual line ranges to ground a test
 * against.
 */
internal object PlanSources {
    const val BUDGET_CHARS = 60_000
    const val MAX_FILES = 16
    const val DOCUMENT_CHARS = 8_000
    private const val WHOLE_FILE_LINES = 260
    private const val AROUND = 90

    fun files(screens: List<TestScreenResponse>, endpoints: List<ApiEndpoint>): Map<String, List<Int>> {
        val wanted = LinkedHashMap<String, MutableList<Int>>()
        fun want(file: String, line: Int) = wanted.getOrPut(file) { mutableListOf() }.add(line)
        // "METHOD path" without the query, counted over all screens
        val called = screens.flatMap { it.requests }
            .groupingBy { "${it.method} ${it.path.substringBefore('?')}" }
            .eachCount()
        val asPages = endpoints.map { AppPage(it.path, it.file, it.line, it.framework) to it }
        // Most-called endpoints first
        called.entries.sortedByDescending { it.value }.forEach { (call, _) ->
            val (method, path) = call.split(' ', limit = 2)
            // Only endpoints with the same method are considered, so an unmatched call adds
            // nothing.
            val candidates = asPages
                .filter { (_, endpoint) -> endpoint.method.equals(method, ignoreCase = true) }
                .map { it.first }
            RouteMatch.find(path, candidates)?.let { page -> want(page.file, page.line) }
        }
        // Screen code is "file:line"; a missing or bad line falls back to 1
        screens.forEach { screen ->
            screen.code?.let { code ->
                want(code.substringBeforeLast(':'), code.substringAfterLast(':').toIntOrNull() ?: 1)
            }
        }
        // Insertion order decides which files survive the cap, so endpoint files, added by call
        // count, outrank screen code files.
        return wanted.entries.take(MAX_FILES).associate { it.key to it.value }
    }

    suspend fun excerpts(files: Map<String, List<Int>>, read: suspend (String) -> String?): List<SourceExcerpt> {
        var remaining = BUDGET_CHARS
        val gathered = mutableListOf<SourceExcerpt>()
        for ((file, lines) in files) {
            if (remaining <= 0) break
            val source = read(file) ?: continue
            val all = source.lines()
            // Short files go in whole; long ones only around the cited lines
            val (from, to) = if (all.size <= WHOLE_FILE_LINES) {
                1 to all.size
            } else {
                // Window runs from 20 lines before the earliest cited line to AROUND after the
                // latest. For example, lines 300 and 340 in a 500-line file give 280..430. lines
                // must be non-empty, which files() guarantees.
                val start = (lines.min() - 20).coerceAtLeast(1)
                start to (lines.max() + AROUND).coerceAtMost(all.size)
            }
            // from and to are 1-based and inclusive.
            val text = all.subList(from - 1, to).joinToString("\n")
            // An excerpt larger than the remaining budget is skipped, not cut short, so a smaller
            // file later on may still fit.
            if (text.length > remaining) continue
            remaining -= text.length
            gathered += SourceExcerpt(file, from, to, text)
        }
        return gathered
    }
}
