package com.altatix.testpilot.facts

import com.altatix.automator.web.WebStep
import com.altatix.client.request.TestFact

/**
 * Judges a single planned step: is the thing it points at likely to be findable.
 */
object Targets {

    /** The shapes of a value that changes per run rather than being written in the code. */
    private val RECORD = listOf(
        Regex("\\d{3,}"), Regex("[\\w.+-]+@[\\w-]+\\.[\\w.]+"),
        Regex("\\b\\d{1,4}[-/.]\\d{1,2}[-/.]\\d{1,4}\\b"),
        Regex("\\b[0-9a-f]{8}-[0-9a-f]{4}-"),
        Regex("[\$€£¥]\\s?\\d"), Regex("\\d+[.,]\\d{2}\\b"),
    )
    private val TARGETED = setOf("click", "fill", "select", "see", "press")

    /** Why a step points at something that changes per run, or null when it is fine. */
    fun problem(step: WebStep, facts: List<TestFact>): String? {
        val named = step.name ?: return null
        // Steps with no name, with a test id, or with an action outside TARGETED are never
        // flagged.
        if (step.testId != null || step.action !in TARGETED) return null
        // `{run}` is the test's own deliberate per-run value: findable, because the step
        // says exactly where it goes, unlike a record's data which is simply unknown.
        if ("{run}" in named || FactMatch.fixed(named, facts)) return null
        // Flags runs of three or more digits, emails, dates, UUID prefixes, money and two-decimal
        // amounts, so "Invoice 1042" is flagged.
        if (RECORD.none { it.containsMatchIn(named) }) return null
        return "${step.role} \"$named\" is named by a record's data, which changes: find it by a test " +
            "id, by fixed text from the code, or by what this test made (write {run} where the test's " +
            "own value goes)."
    }
}
