package com.altatix.testpilot.web

import com.altatix.automator.web.WebOutcome
import com.altatix.automator.web.WebPage
import com.altatix.automator.web.WebStep
import com.altatix.client.request.TestCaseRequest
import com.altatix.client.request.TestFact
import com.altatix.client.request.TestWebStep
import com.altatix.client.response.TestStepResultResponse
import com.altatix.testpilot.facts.FactMatch
import com.altatix.testpilot.facts.FieldValues
import com.altatix.testpilot.facts.Targets
import com.altatix.testpilot.scenario.SourceExcerpt

import java.util.AbstractList
import java.util.concurrent.CancellationException

/**
 * Runs a web test. [write] lets a [WebWriter] decide the steps turn by turn:
 * it is shown the page, answers with steps, and each step is run on the page
 * before the next turn. A step the writer may not take is handed back to it as
 * the problem of the next turn. [replay] runs the steps a test already has.
 *
 * A [TestCaseRequest] comes in and a [WebResult] goes out.
 */
object WebRun {
    /** The most turns the writer may take in one test. */
    const val MAX_TURNS = 24

    /** How many problems in a row the writer may cause before the run ends;
     *  a step that passes starts the count again. */
    const val MAX_STRIKES = 3

    /**
     * @param test what the test checks: its title, notes and intents. The
     * writer starts from these.
     * @param writer who decides the next steps.
     * @param code excerpts of the app's source handed to the writer.
     * @param onStep is handed the whole list of results each time a row is
     * added, so a step shows while the test is still going.
     * @param token the value this run fills in for `{run}` in a step. Steps are
     * kept with it swapped back to `{run}`.
     */
    suspend fun write(
        page: WebPage,
        test: TestCaseRequest,
        writer: WebWriter,
        runId: String,
        code: List<SourceExcerpt> = emptyList(),
        onStep: (List<TestStepResultResponse>) -> Unit = {},
        facts: List<TestFact> = emptyList(),
        token: String = FieldValues.token(),
    ): WebResult {
        val carried = mutableListOf<TestWebStep>()
        val results = StepResults(onStep)
        var refused: String? = null
        var strikes = 0
        repeat(MAX_TURNS) {
            // Carried steps hold {run}, not the token, so the writer is shown the general form. A
            // step without an intent is listed under 0.
            val done = carried.map { (it.intent ?: 0) to step(it).said() }
            val screen = page.look()
            val next =
                try {
                    writer.run(
                        WebTurn(test.title, test.notes, test.intents, done, refused, screen, code, facts, token),
                    )
                } catch (broken: CancellationException) {
                    // Cancellation is passed on, not reported as a failed answer.
                    throw broken
                } catch (broken: Exception) {
                    results.add(
                        TestStepResultResponse(
                            index = results.size,
                            description = "Stopped: the model did not answer",
                            action = "stopped",
                            route = "",
                            passed = false,
                            problem = broken.message ?: broken::class.simpleName,
                        ),
                    )
                    return WebResult("error", results, null)
                }

            // Blocked is checked before any step of the answer runs. It ends the run as failed,
            // not as error, and with no steps kept.
            next.blocked?.let {
                results.add(
                    TestStepResultResponse(
                        index = results.size,
                        description = "Blocked: the app did not let a planned step be done",
                        action = "blocked",
                        route = "",
                        passed = false,
                        problem = it,
                        intent = next.intent,
                    ),
                )
                return WebResult("failed", results, null)
            }

            // An empty answer that is not done costs a strike and the turn. refused tells the
            // writer what was wrong.
            if (next.steps.isEmpty() && !next.done) {
                refused = "No steps were given; give the next steps, or say the test is done or blocked."
                strikes++
                if (strikes >= MAX_STRIKES) return WebResult("error", results, null)
                return@repeat
            }

            var ok = true
            for (s in next.steps) {
                // Targets.problem sees the step with {run} put back, and the page gets it filled
                // in again below. A test run with token "ab12" that types "user-ab12" is checked
                // as "user-{run}".
                val generalStep = general(s, token)
                val blocked = Targets.problem(generalStep, facts)
                if (blocked != null) {
                    refused = blocked
                    ok = false
                    strikes++
                    if (strikes >= MAX_STRIKES) {
                        results.add(
                            TestStepResultResponse(
                                index = results.size,
                                description = generalStep.said(),
                                action = generalStep.action,
                                route = "",
                                passed = false,
                                problem = blocked,
                                intent = next.intent,
                            ),
                        )
                        return WebResult("error", results, null)
                    }
                    // The rest of this turn's steps are not run. The reason goes back to the
                    // writer in the next turn, and done is ignored for this turn because ok is
                    // false.
                    break
                }
                val given = filled(generalStep, token)
                val outcome = page.perform(given)
                results.add(result(results.size, given, outcome, next.intent, runId))
                when {
                    // A broken outcome ends the run as error at once, without a strike. A step
                    // that does not pass only costs a strike.
                    outcome.broken -> return WebResult("error", results, null)
                    !outcome.passed -> {
                        refused = "${generalStep.said()}: ${outcome.problem}"
                        ok = false
                        strikes++
                        if (strikes >= MAX_STRIKES) return WebResult("failed", results, null)
                        // The remaining steps of this turn are dropped, and the writer next sees
                        // the failure as refused.
                        return@repeat
                    }
                    else -> {
                        // Keep the step in its general form, not filled in.
                        val written = TestWebStep(generalStep.action, generalStep.role, generalStep.name, generalStep.value, next.intent, generalStep.testId)
                        carried += written.copy(fact = FactMatch.step(written, facts))
                        // Any passing step clears the last problem and starts the strike count
                        // again, so strikes only count problems in a row.
                        refused = null
                        strikes = 0
                    }
                }
            }

            if (next.done && ok) {
                // This looks at every step kept so far, not only this turn's. With no check
                // anywhere, done costs a strike and the loop goes on to the next turn.
                if (carried.any { it.action in WebStep.CHECKS }) {
                    // A copy is returned, so the caller's list is not the one this run adds to.
                    return WebResult("passed", results, carried.toList())
                }
                // A test is only done once something has been checked.
                refused =
                    "Nothing has been checked yet: end each planned step that expects something with a check."
                strikes++
                if (strikes >= MAX_STRIKES) return WebResult("error", results, null)
            }
        }
        // This is reached only when all MAX_TURNS turns end without a return.
        results.add(
            TestStepResultResponse(
                index = results.size,
                description = "Stopped: the test was not finished in $MAX_TURNS turns",
                action = "stopped",
                route = "",
                passed = false,
                problem = "The writer took more than $MAX_TURNS turns.",
            ),
        )
        return WebResult("error", results, null)
    }

    /**
     * Runs what a test already has, without the writer: each step of
     * [TestCaseRequest.web] goes to the page in turn, and the run stops at the
     * first step that does not pass.
     *
     * @param token the value this run fills in for `{run}` in a step.
     */
    suspend fun replay(
        page: WebPage,
        test: TestCaseRequest,
        runId: String,
        onStep: (List<TestStepResultResponse>) -> Unit = {},
        token: String = FieldValues.token(),
    ): WebResult {
        val results = StepResults(onStep)
        for (carrier in test.web) {
            // Kept steps hold {run}, so each one is filled with this run's token before the page
            // sees it.
            val step = filled(step(carrier), token)
            val outcome = page.perform(step)
            results.add(result(results.size, step, outcome, carrier.intent, runId))
            when {
                outcome.broken -> return WebResult("error", results, null)
                !outcome.passed -> return WebResult("failed", results, null)
            }
        }
        // Replay returns no steps, since it only runs the ones the test already has.
        return WebResult("passed", results, null)
    }

    private fun step(carrier: TestWebStep) =
        WebStep(carrier.action, carrier.role, carrier.name, carrier.value, carrier.testId)

    /** The step with this run's token filled in. */
    private fun filled(step: WebStep, token: String): WebStep =
        step.copy(
            name = FieldValues.fill(step.name, token),
            value = FieldValues.fill(step.value, token),
            testId = FieldValues.fill(step.testId, token),
        )

    /** The step with this run's token swapped back to `{run}`. */
    private fun general(step: WebStep, token: String): WebStep {
        // Replacing an empty string would put {run} between every character.
        if (token.isEmpty()) return step
        // Every occurrence of the token is swapped, even inside longer text.
        fun back(text: String?) = text?.replace(token, "{run}")
        return step.copy(name = back(step.name), value = back(step.value), testId = back(step.testId))
    }

    /** What one step turned out to be, in the shape a run report reads it with.
     *  The screenshot is addressed by the run's id and its own file name. */
    private fun result(
        index: Int,
        step: WebStep,
        outcome: WebOutcome,
        intent: Int?,
        runId: String,
    ): TestStepResultResponse =
        TestStepResultResponse(
            index = index,
            description = step.said(),
            action = step.action,
            route = outcome.url,
            passed = outcome.passed,
            durationMs = outcome.elapsedMs,
            problems = listOfNotNull(outcome.problem?.takeIf { !outcome.broken }),
            problem = outcome.problem?.takeIf { outcome.broken },
            screenshot = outcome.picture?.let { "/api/testpilot/runs/$runId/pictures/${it.fileName}" },
            intent = intent,
        )

    /**
     * The results so far. Every added row hands a copy of the whole list to
     * [onStep].
     */
    private class StepResults(private val onStep: (List<TestStepResultResponse>) -> Unit) :
        AbstractList<TestStepResultResponse>() {
        override val size: Int get() = steps.size

        override fun get(index: Int): TestStepResultResponse = steps[index]

        override fun add(element: TestStepResultResponse): Boolean {
            val grew = steps.add(element)
            // onStep gets a snapshot, so later rows do not change a list it already holds.
            onStep(steps.toList())
            return grew
        }

        private val steps = ArrayList<TestStepResultResponse>()
    }
}
