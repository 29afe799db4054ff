package com.altatix.testpilot.facts

import com.altatix.testpilot.scenario.AppSource
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Reads screen files into {@link ScreenOutline}s behind a content-hash
 * cache, and walks the in-repo imports of a screen one hop at a time.
 */
class ScreenOutlines(private val source: AppSource) {

  private val cache = ConcurrentHashMap<String, ScreenOutline>()
  private val hashes = ConcurrentHashMap<String, String>()

  /**
   * Outline of a single screen file. Null when the file can't be read.
   */
  suspend fun of(file: String): ScreenOutline? {
    val content = source.read(file) ?: return null
    val hash = FileHash.of(content)
    // Reuse the cached outline only while the content hash still matches, so an edited file is
    // re-parsed.
    if (hashes[file] == hash) cache[file]?.let { return it }
    return runInterruptible(Dispatchers.IO) { OutlineReader.read(file, content) }.also {
      cache[file] = it
      hashes[file] = hash
    }
  }

  /**
   * The outline of {@code file} and its in-repo imports, out to {@code depth} import
   * hops, deduplicated and bounded.
   */
  suspend fun around(file: String, depth: Int = 2, maxFiles: Int = MAX_FILES): ScreenOutline? {
    val outlines = linkedMapOf<String, ScreenOutline>()
    var frontier = listOf(file)
    // Runs depth + 1 rounds. Round 0 reads the file itself, so a depth of 2 reaches imports of
    // imports.
    for (hop in 0..depth) {
      val next = mutableListOf<String>()
      for (path in frontier) {
        // Paths already outlined are skipped, so import cycles end. Once maxFiles is reached, the
        // rest are dropped.
        if (outlines.size >= maxFiles || path in outlines) continue
        val outline = of(path) ?: continue
        outlines[path] = outline
        if (hop < depth) {
          // The last round adds no frontier.
          outline.imports.mapNotNullTo(next) { Imports.resolve(path, it) { c -> c in outlines || source.read(c) != null } }
        }
      }
      frontier = next.distinct()
    }
    val files = outlines.values
    return ScreenOutline(
      files = outlines.keys.toList(),
      nodes = files.flatMap { it.nodes }.distinct().take(OutlineReader.MAX_NODES),
      states = files.flatMap { it.states }.distinct().take(MAX_STATES),
      calls = files.flatMap { it.calls }.distinct().take(MAX_CALLS),
    )
  }

  companion object {
    const val MAX_FILES = 12
    const val MAX_STATES = 40
    const val MAX_CALLS = 60
  }
}
