/*
 * Turns a plan's use cases into one text line each: walked coverage entries first, in list order,
 * then the person-added ones. Each walked line is built by line, which appends only the fields
 * that are present, each after a "; " separator. It also appends the person's flow corrections,
 * looked up by the use case key. Added ones get a shorter quoted form with persona and the
 * person's wording when present.
 */
package com.altatix.testpilot.explore

import com.altatix.client.response.TestUseCaseAdded
import com.altatix.client.response.TestUseCaseCoverage
import com.altatix.client.response.TestUseCaseFlow

/** A plan's use cases, one line of text each: the walked ones first, then those the person added. */
object UseCaseLines {

    /**
     * With the default empty map, or a key missing from flows, line gets null and appends no
     * corrections.
     */
    fun of(
        chosen: List<TestUseCaseCoverage>,
        added: List<TestUseCaseAdded>,
        flows: Map<String, TestUseCaseFlow> = emptyMap(),
    ): List<String> = chosen.map { line(it, flows[it.key]) } + added.map { use ->
        "\"${use.named}\" (added by the person${use.persona?.let { ", as $it" } ?: ""})" +
            (use.asked?.let { ". What should happen, in their words: $it" } ?: "")
    }

    private fun line(use: TestUseCaseCoverage, flow: TestUseCaseFlow?): String = buildString {
        append("\"${use.title}\"")
        use.persona?.let { append(" as $it") }
        append(" — ${use.state}")
        use.verdict?.let { append(", the code: $it") }
        use.start?.let { append("; starts at $it") }
        use.condition?.let { append("; shown when $it") }
        if (use.steps.isNotEmpty())
            // distinct drops every repeated intent, not just neighbouring ones, so intents A, B, A
            // give "A → B".
            append("; walked: ${use.steps.map { it.intent }.distinct().joinToString(" → ")}")
        use.asked?.let { append("; what should happen, in the person's words (these win over the code's where they differ): $it") }
        use.expected?.let { append("; the code says: $it") }
        use.observed?.let { append("; seen: $it") }
        if (use.trace.isNotEmpty()) append("; through the code: ${use.trace.joinToString(" | ")}")
        if (use.differences.isNotEmpty()) append("; app and code differ: ${use.differences.joinToString(" | ")}")
        // The person's corrections: screens the walk missed…
        if (flow != null && flow.added.isNotEmpty()) append(
            "; screens it goes through that the walk missed, as the person inserted them: " +
                flow.added.joinToString { it.path })
        // …and the path between screens (theirs win over the walk's).
        if (flow != null && flow.links.isNotEmpty()) append(
            "; the person's path between screens (theirs win over the walk's): " +
                flow.links.joinToString { "${it.from} → ${it.to}" + (it.label?.let { l -> " ($l)" } ?: "") })
    }
}
