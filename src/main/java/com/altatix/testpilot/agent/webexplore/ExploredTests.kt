package com.altatix.testpilot.agent.webexplore

import com.altatix.automator.scan.UseCaseCoverage
import com.altatix.automator.web.WebStep
import com.altatix.client.request.TestBasis
import com.altatix.client.request.TestCaseRequest
import com.altatix.client.request.TestFact
import com.altatix.client.request.TestWebStep
import com.altatix.testpilot.facts.FactMatch
import com.altatix.testpilot.facts.Targets

/**
 * Writes one case per use case the web explore actually walked.
 *
 * A case is only written when the walk did: the agent walked it, it checks
 * something, and every element it touched could be found again.
 */
object ExploredTests {
    /** Every use case that was walked and is supported, as a case. */
    fun of(
        useCases: List<UseCaseCoverage>,
        origin: String,
        facts: List<TestFact> = emptyList(),
        runner: String? = null,
    ): List<TestCaseRequest> =
        useCases
            .filter { it.state == "walked" && it.verdict != "not-supported" }
            .mapNotNull { request(it, origin, facts, runner) }

    /** The case one use case's walk becomes, or null when it cannot be re-found. */
    fun request(
        use: UseCaseCoverage,
        origin: String,
        facts: List<TestFact> = emptyList(),
        runner: String? = null,
    ): TestCaseRequest? {
        // Failed steps are dropped, so a walk whose checks all failed writes no case.
        val steps = use.steps.filter { it.passed }
        // A case that proves nothing is not worth writing.
        if (steps.none { it.step.action in WebStep.CHECKS }) return null
        // A step the run cannot find again is a case that falsely fails.
        if (steps.any { Targets.problem(it.step, facts) != null }) return null

        // The agent's own grouping stands: each step keeps the index of its intent.
        val intents = steps.map { it.intent }.distinct()
        // Intent indices follow first appearance: steps with intents A, B, A get indices 0, 1, 0.
        val web =
            steps.map { done ->
                val (intent, recorded) = done.intent to done.step
                // The fact is attached after construction because FactMatch.step matches against
                // the built step.
                TestWebStep(
                    recorded.action,
                    recorded.role,
                    recorded.name,
                    recorded.value,
                    intents.indexOf(intent),
                    recorded.testId,
                ).let { it.copy(fact = FactMatch.step(it, facts)) }
            }

        // What proves each intent: a matched fact, a value made by the run, or what was seen.
        val basis =
            intents.indices.mapNotNull { index ->
                web.lastOrNull { it.intent == index && it.action in WebStep.CHECKS }?.let { check ->
                    when {
                        // Only the last check of each intent decides its basis. A matched fact
                        // wins over a "{run}" value, which wins over "seen". An intent with no
                        // check gets no basis entry.
                        check.fact != null -> TestBasis(index, "fact", check.fact)
                        (check.value.orEmpty() + check.name.orEmpty()).contains("{run}") -> TestBasis(index, "made")
                        else -> TestBasis(index, "seen")
                    }
                }
            }

        // The title serves as both title and group, so cases from one use case stay grouped
        // together.
        return TestCaseRequest(
            title = use.title,
            kind = "web",
            origin = origin,
            runner = runner,
            web = web,
            notes =
                listOfNotNull(
                    "Written while exploring (${use.id}${use.persona?.let { ", as $it" }.orEmpty()}).",
                    use.observed?.let { "Observed: $it" },
                    use.expected?.let { "The code says: $it" },
                ).joinToString(" "),
            // The use case's own name is stable; the narrated grouping is not.
            group = use.title,
            intents = intents,
            basis = basis,
            useCase = use.id,
            category = "happy path",
            screens = use.screens,
        )
    }
}
