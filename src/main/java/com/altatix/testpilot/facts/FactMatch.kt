package com.altatix.testpilot.facts

import com.altatix.client.request.TestFact
import com.altatix.client.request.TestWebStep

/**
 * Match the selectors an agent writes against the facts a read file holds.
 *
 * Text is compared after normalizing whitespace, trailing punctuation and case.
 */
object FactMatch {

    /** Text an agent is allowed to click on: it must equal a fact the app renders. */
    fun text(text: String?, facts: List<TestFact>, kinds: Set<String> = KINDS): TestFact? {
        val wanted = normal(text ?: return null)
        // Text made only of spaces or those marks normalizes to empty and matches nothing, rather
        // than matching an empty fact.
        if (wanted.isEmpty()) return null
        return facts.firstOrNull { it.kind in kinds && normal(it.text) == wanted }
    }

    /** The quoted phrases in a sentence. */
    fun quoted(sentence: String): List<String> =
        QUOTED.findAll(sentence).map { it.groupValues[1].trim() }.filter { it.isNotEmpty() }.toList()

    /** Does the thing a step names still exist in the code? */
    fun step(step: TestWebStep, facts: List<TestFact>): TestFact? =
        if (step.testId != null) {
            // Test ids are compared exactly, with no normalizing or case folding.
            facts.firstOrNull { it.kind == "testid" && it.text == step.testId }
        } else if (step.action == "see text") {
            text(step.value, facts, setOf("rule", "text"))
        } else {
            step.name?.let { text(it, facts, setOf("text", "field")) }
        }

    /** Whether the name matches one of the given facts. */
    fun fixed(name: String, facts: List<TestFact>): Boolean =
        text(name, facts) != null

    /**
     * Whitespace runs collapse before trimming, and then any trailing mix of '.', ':' and '*'
     * goes. For example, "  Email\n address:* " becomes "email address".
     */
    private fun normal(text: String): String =
        text.replace(Regex("\\s+"), " ").trim().trimEnd('.', ':', '*').lowercase()

    /** A step may only click text the app actually renders. */
    private val KINDS = setOf("text", "rule", "field", "testid")

    /** A phrase of 2 to 160 characters between straight or curly quotes. */
    private val QUOTED = Regex("[\"“'‘]([^\"”'’]{2,160})[\"”'’]")
}
