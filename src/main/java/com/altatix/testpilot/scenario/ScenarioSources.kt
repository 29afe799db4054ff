package com.altatix.testpilot.scenario

/**
 * Picks and extracts the source context for a scenario.
 *
 * Endpoints are ranked by word overlap with the scenario, then just the lines around the
 * relevant routes are read out of the top files. Excerpts are line-bounded and capped by both
 * file count and char budget.
 */
object ScenarioSources {
  const val MAX_FILES = 6
  const val MAX_ENDPOINTS = 150
  const val BUDGET_CHARS = 48_000

  /** Lines of context around matched endpoint lines. */
  private const val BEFORE = 20
  private const val AFTER = 100

  /** Files at or under this many lines are sent whole. */
  const val WHOLE_FILE_LINES = 300

  private val WORD = Regex("[a-z0-9]+")

  /**
   * Orders [endpoints] so the ones matching the [scenario] come first. Stable: endpoints with
   * equal scores keep their original order, so the result is deterministic.
   */
  fun ranked(endpoints: List<ApiEndpoint>, scenario: String): List<ApiEndpoint> {
    val scenarioWords = words(scenario)
    return endpoints.withIndex()
      .sortedWith(
        // Each path word matches a scenario word when they share a stem: one starts with the
        // other. This lands "dismissal" on "dismiss" with no stemming library.
        compareByDescending<IndexedValue<ApiEndpoint>> { (_, endpoint) ->
          words(endpoint.path).count { part ->
            scenarioWords.any { it.startsWith(part) || part.startsWith(it) }
          }
        }
          .thenBy { it.index },
      )
      .map { it.value }
  }

  /**
   * Reads the source window around matched lines out of the top files of [ranked].
   *
   * Small files are sent whole, large ones are cut to the lines around their endpoints. All
   * excerpts together are capped at MAX_FILES files and a shared character budget.
   *
   * Reading goes through [read] rather than the file system directly; files it returns null
   * for are skipped.
   */
  suspend fun excerpts(
    ranked: List<ApiEndpoint>,
    read: suspend (file: String) -> String?,
  ): List<SourceExcerpt> {
    var budget = BUDGET_CHARS
    val result = mutableListOf<SourceExcerpt>()
    // groupBy keeps first-appearance order, so files come in the order of their best-ranked
    // endpoint.
    val byFile = ranked.groupBy { it.file }
    for ((file, endpoints) in byFile) {
      if (result.size == MAX_FILES || budget <= 0) break
      val content = read(file) ?: continue
      val lines = content.lines()
      val (from, to) =
        if (lines.size <= WHOLE_FILE_LINES) {
          // Empty content still splits into one empty line, giving 1..1.
          1 to lines.size
        } else {
          // For endpoints on lines 450 and 480 of a 1,000-line file, the window is lines 430..580,
          // clamped to the file's bounds.
          val start = (endpoints.minOf { it.line } - BEFORE).coerceAtLeast(1)
          val end = (endpoints.maxOf { it.line } + AFTER).coerceAtMost(lines.size)
          start to end
        }
      // A file reached with little budget left is cut mid-text, so its text can end before line
      // [to]. The next loop check then stops at a budget of exactly zero.
      val slice = lines.subList(from - 1, to).joinToString("\n").take(budget)
      result += SourceExcerpt(file = file, from = from, to = to, text = slice)
      budget -= slice.length
    }
    return result
  }

  /**
   * Lowercased identifier-ish words in [text] with a trailing "s" dropped, length > 2 so
   * "a"/"is"/"or" don't count.
   */
  fun words(text: String): Set<String> =
    WORD
      .findAll(text.lowercase())
      .map { it.value.removeSuffix("s") }
      .filter { it.length > 2 }
      .toSet()
}
