package com.altatix.testpilot.facts

import com.altatix.client.request.TestFact

/**
 * The numbered list of facts that is allowed into the prompt.
 *
 * Duplicates are dropped, facts are optionally ordered by kind, and the list is
 * capped. Each fact gets one number, which the model may cite.
 */
class FactSheet(
    all: List<TestFact>,
    maxFacts: Int = MAX_FACTS,
    prioritize: Boolean = true,
) {
    /** Distinct facts, ordered by kind when prioritizing, capped at maxFacts. */
    val facts: List<TestFact> =
        all.distinctBy { listOf(it.kind, it.file, it.text, it.detail) }
            .let { if (prioritize) it.sortedBy { fact -> ORDER.indexOf(fact.kind).let { at -> if (at < 0) ORDER.size else at } } else it }
            .take(maxFacts)

    /** The citation for the fact at an index: F1, F2, and so on. */
    fun id(index: Int): String = "F${index + 1}"

    /** The fact a citation points at, or null when the sheet has no such line. */
    fun cited(id: String?): TestFact? {
        // "F3", "[f3]" and " 3 " all give 3. "F0", or a number past the sheet, gives null.
        val number = id?.trim()?.trim('[', ']')?.uppercase()?.removePrefix("F")?.toIntOrNull() ?: return null
        return facts.getOrNull(number - 1)
    }

    /** The sheet as the model is shown it. */
    fun lines(): List<String> = facts.mapIndexed { index, fact ->
        "${id(index)} ${fact.kind} ${fact.file}:${fact.line} \"${fact.text}\"" +
            (fact.detail?.let { " ($it)" } ?: "")
    }

    /**
     * The sort is stable, so facts keep their input order within a kind, and unknown kinds follow
     * "text".
     */
    companion object {
        /** Default cap on the facts in a sheet. */
        const val MAX_FACTS = 160

        /** Kinds in the order they are listed; unknown kinds go last. */
        private val ORDER = listOf("rule", "guard", "field", "testid", "text")
    }
}
