/*
 * Picks out use cases from an AppKnowledge by persona, area and word overlap, and hands back its
 * other stored lists. Both the query and each use case's text go through words, so matching
 * ignores case, punctuation, short words and a trailing s.
 */
package com.altatix.testpilot.knowledge

import com.altatix.automator.scan.ScanFinding
import com.altatix.client.request.TestCaseRequest

/**
 * Read-only views over a loaded [AppKnowledge].
 */
object KnowledgeQueries {

    /**
     * Persona and area must match exactly, ignoring case, with slashes trimmed from the area. The
     * score counts use-case words that prefix-match any asked word.
     */
    fun findUseCases(
        knowledge: AppKnowledge,
        words: String,
        persona: String? = null,
        area: String? = null,
    ): List<UseCaseRecord> {
        val asked = this.words(words)
        return knowledge.useCases
            .filter { persona == null || it.persona.equals(persona, ignoreCase = true) }
            .filter { area == null || it.area.equals(area.trim('/'), ignoreCase = true) }
            .mapIndexed { index, useCase ->
                val haystack = this.words(listOfNotNull(
                    useCase.title, useCase.start, useCase.persona, useCase.observed, useCase.expected,
                ).joinToString(" ") + " " + useCase.steps.joinToString(" "))
                // A word matches another when either is a prefix of it, so "mark" lands
                // on "marked".
                val score = haystack.count { word ->
                    asked.any { it.startsWith(word) || word.startsWith(it) }
                }
                // The original index breaks ties, so equal scores keep the knowledge's order, and
                // an empty query returns every filtered use case unchanged.
                Triple(index, useCase, score)
            }
            .filter { asked.isEmpty() || it.third > 0 }
            .sortedWith(compareByDescending<Triple<Int, UseCaseRecord, Int>> { it.third }.thenBy { it.first })
            .map { it.second }
    }

    /**
     * With duplicate ids, the first one in the list wins.
     */
    fun useCase(knowledge: AppKnowledge, id: String): UseCaseRecord? =
        knowledge.useCases.firstOrNull { it.id.equals(id.trim(), ignoreCase = true) }

    fun gaps(knowledge: AppKnowledge): List<String> = knowledge.gaps

    fun bugs(knowledge: AppKnowledge): List<ScanFinding> = knowledge.bugs

    fun writtenTests(knowledge: AppKnowledge): List<TestCaseRequest> = knowledge.tests

    private val WORD = Regex("[a-z0-9]+")

    /**
     * For example, "Marks is Notes!" gives {"mark", "note"}: "is" is dropped as too short.
     */
    private fun words(text: String): Set<String> =
        WORD.findAll(text.lowercase()).map { it.value.removeSuffix("s") }.filter { it.length > 2 }.toSet()
}
