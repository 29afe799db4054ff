package com.altatix.testpilot

import com.altatix.client.response.TestProofResponse
import com.altatix.client.response.TestRunResponse

/**
 * Reads the replays of a run into a verdict.
 *
 * A recipe whose replays keep failing at the SAME step is "failing". One that fails
 * at different steps is "flaky". The step a proof names is the first one a failed
 * replay blamed, or, when no replay failed, the last step an errored replay did not
 * pass.
 */
object Proofs {
    /** How many times a run is replayed to verify. */
    const val RUNS = 3

    /** Reads a run's replays into a verdict. */
    fun of(replays: List<TestRunResponse>, at: Long): TestProofResponse {
        // Any state other than passed or failed counts as an error.
        val passes = replays.count { it.state == "passed" }
        val failed = replays.filter { it.state == "failed" }
        val errors = replays.count { it.state != "passed" && it.state != "failed" }

        // Each failed replay stops at a step: the first one that failed.
        val first = failed.mapNotNull { run -> run.steps.firstOrNull { !it.passed } }

        val verdict =
            when {
                passes == replays.size -> {
                    "proven"
                }

                // Here some replay did not pass and none failed, so at least one errored.
                failed.isEmpty() -> {
                    // Replays that did not run cannot tell whether the step changed.
                    "inconclusive"
                }

                // Failing needs every replay to have failed and each to name a failed step. A
                // failed replay with no failing step drops out of first, so the sizes differ and
                // the verdict is flaky.
                passes == 0 && errors == 0 && first.size == failed.size -> {
                    // Every replay failed: the same step each time means failing.
                    if (first.map { it.index }.distinct().size == 1) "failing" else "flaky"
                }

                else -> {
                    "flaky"
                }
            }

        // A failure names the earliest step it blamed. An error names the last step
        // of its replay that did not pass.
        val told =
            first.minByOrNull { it.index }
                ?: replays
                    .filter { it.state == "error" }
                    .firstNotNullOfOrNull { run -> run.steps.lastOrNull { !it.passed } }

        // With no error or failure text, "Login: " trims to "Login". The trim also strips colons
        // or spaces that end the step name.
        return TestProofResponse(
            passes = passes,
            runs = replays.size,
            at = at,
            changedStep = told?.index,
            changed = told?.let { step ->
                val reason = step.error ?: step.failures.firstOrNull().orEmpty()
                "${step.name}: $reason".trimEnd(':', ' ')
            },
            errors = errors,
            verdict = verdict,
        )
    }

    /** The one line a viewer reads. */
    fun summary(proof: TestProofResponse): String {
        // Step indexes are shown one-based: index 2 reads as step 3.
        val step = proof.changedStep?.let { "step ${it + 1} (${proof.changed})" }
        return when (proof.verdict) {
            "failing" -> {
                "Fails on replay: every replay failed at ${step ?: "the same step"}."
            }

            "proven" -> {
                "Proven: ${proof.passes} of ${proof.runs} replays passed."
            }

            "inconclusive" -> {
                "Not proven: ${proof.errors} of ${proof.runs} replays could not run" +
                    "${proof.changed?.let { " ($it)" } ?: ""}. Prove it again once the app answers."
            }

            else -> {
                "Flaky: ${proof.passes} of ${proof.runs} replays passed${step?.let { "; $it changed" } ?: ""}."
            }
        }
    }
}
