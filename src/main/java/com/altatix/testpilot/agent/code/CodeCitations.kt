/*
 * Finds `file:line` citations in texts and matches each one to a citable file, either by exact
 * path or by path suffix. It then reads that file and asks `CodeReader` for a proof at the cited
 * line. A citation is silently skipped at whichever step fails, so the result may hold fewer
 * proofs than citations.
 */
package com.altatix.testpilot.agent.code

import com.altatix.automator.scan.CodeProof

/**
 * Checks the file:line citations of an agent's text against the files it may cite ([files]), and
 * proves each one with the code it points at, read through [read].
 */
class CodeCitations(
    private val read: suspend (String) -> String?,
    private val files: () -> Collection<String>,
) {
    /**
     * The proofs of the citations in [parts] (null parts skipped): one per citation whose file is
     * citable, readable and holds the line, numbered by the part it stands in.
     */
    suspend fun check(parts: List<String>, vararg more: String?): List<CodeProof> {
        // The citable files are fetched once per check.
        val citable = files().toSet()
        return buildList {
            (parts + more.filterNotNull()).forEachIndexed { part, text ->
                for (m in CITED.findAll(text)) {
                    val file = m.groupValues[1]
                    // A line number too large for an `Int` is skipped.
                    val line = m.groupValues[2].toIntOrNull() ?: continue
                    // A suffix match lets `App.tsx` find `src/App.tsx`; when several files end the
                    // same way, the first in the collection's order wins.
                    val known = citable.firstOrNull { it == file || it.endsWith("/$file") } ?: continue
                    val code = read(known) ?: continue
                    CodeReader.proof(known, code, line, part)?.let { add(it) }
                }
            }
        }
    }

    /**
     * For example, `src/a.ts:12` gives groups `src/a.ts` and `12`; a name without an extension is
     * not matched.
     */
    companion object {
        /** A source location: path plus line. */
        val CITED = Regex("""([\w./@-]+\.\w+):(\d+)""")
    }
}
