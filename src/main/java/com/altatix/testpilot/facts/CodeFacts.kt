package com.altatix.testpilot.facts

import com.altatix.testpilot.scenario.AppSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.util.concurrent.ConcurrentHashMap

/** Reads and caches the facts of the app's source files. */
class CodeFacts(private val source: AppSource) {

    private val read = ConcurrentHashMap<String, FileFacts>()

    /** One file's facts, re-read when its hash moves; null when the source has no such file. */
    suspend fun of(file: String): FileFacts? {
        val text = source.read(file) ?: return null
        val hash = FileHash.of(text)
        val known = read[file]
        if (known != null && known.hash == hash) return known
        // Parsing runs on the IO pool and interruptibly, so cancelling the caller interrupts a
        // blocking read; two concurrent misses both parse, and the later write wins.
        return runInterruptible(Dispatchers.IO) { FactReader.read(file, text) }
            .also { read[file] = it }
    }

    /** Facts of [files] plus imported neighbours, breadth-first to [depth]. */
    suspend fun around(files: Collection<String>, depth: Int = 2, maxFiles: Int = MAX_FILES): List<FileFacts> {
        val found = linkedMapOf<String, FileFacts>()
        var frontier = files.distinct()
        // Level 0 is the given files, so depth 2 adds imports up to two hops away.
        repeat(depth + 1) { level ->
            val next = mutableListOf<String>()
            for (file in frontier) {
                // The cap is checked before each file, so the result never exceeds maxFiles, even
                // partway through a level.
                if (found.size >= maxFiles) return found.values.toList()
                if (file in found) continue
                val facts = of(file) ?: continue
                found[file] = facts
                // Files on the last level are kept but their imports are not followed.
                if (level < depth) {
                    next += facts.imports.mapNotNull { import ->
                        Imports.resolve(file, import) { it in found || of(it) != null }
                    }
                }
            }
            frontier = next.distinct()
        }
        return found.values.toList()
    }

    /** Hash of each of [files] that can be read. */
    suspend fun hashes(files: Collection<String>): Map<String, String> =
        files.distinct().mapNotNull { file ->
            of(file)?.let { file to it.hash }
        }
            .toMap()

    companion object {
        const val MAX_FILES = 24
    }
}
