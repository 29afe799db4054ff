/*
 * Checks Proofs.of, which reads a set of replays of one case and gives a verdict, the index of the
 * step it names as changed, and that step's text. The helpers build run responses in which only
 * the state and the step results vary, so each verdict follows from those two alone. read takes
 * three replays and returns the verdict, the step index and the text.
 */
package com.altatix.testpilot.pilot

import com.altatix.client.response.TestRunResponse
import com.altatix.client.response.TestStepResultResponse
import com.altatix.testpilot.Proofs
import kotlin.test.Test
import kotlin.test.assertEquals

/** Proofs.of: the verdict of a run's replays and the step it names as changed. */
class ProofsTest {
    private fun replay(state: String, vararg steps: TestStepResultResponse) =
        TestRunResponse("r", "c", "p", "t", "http://127.0.0.1:1", state, 0, 0, null, steps.toList(), 3)

    private fun ok(index: Int) = TestStepResultResponse(index, "Step $index", passed = true)

    /**
     * A bad step carries either a failure, which is a check that did not hold, or an error; either
     * is left out when null.
     */
    private fun bad(index: Int, name: String, failure: String? = null, error: String? = null) =
        TestStepResultResponse(index, name, passed = false, failures = listOfNotNull(failure), error = error)

    /** Verdict, changed step and its line. */
    private fun read(vararg replays: TestRunResponse) =
        Proofs.of(replays.toList(), 0).let { Triple(it.verdict, it.changedStep, it.changed) }

    /**
     * Passes step 0 and fails step 1, Save, with status 500, so the changed text reads "Save:
     * status 500".
     */
    private val failsAtSave = replay("failed", ok(0), bad(1, "Save", failure = "status 500"))

    @Test
    fun `replays read as failing, flaky or inconclusive, naming the earliest failed step or an errored replay's last`() {
        assertEquals(Triple("failing", 1, "Save: status 500"), read(failsAtSave, failsAtSave, failsAtSave))
        // Failing at different steps is flaky; the earliest blamed step is named, not the first replay's.
        val failsAtList = replay("failed", ok(0), ok(1), bad(2, "List", error = "timeout"))
        // Two replays fail at step 2 and one fails at step 1. The lowest index, 1, is named, even
        // though it comes from the middle replay.
        assertEquals(Triple("flaky", 1, "Save: status 500"), read(failsAtList, failsAtSave, failsAtList))
        // The same step each time, but one replay passed, or one failed replay names no failed step: flaky.
        assertEquals("flaky", read(replay("passed", ok(0)), failsAtSave, failsAtSave).first)
        assertEquals("flaky", read(failsAtSave, failsAtSave, replay("failed", ok(0))).first)
        // Passes and an error, no failure: inconclusive, naming the errored replay's last unpassed step, trimmed.
        val errored = replay("error", bad(0, "Open", error = "refused"), bad(1, "Login"))
        val proof = Proofs.of(listOf(replay("passed", ok(0)), errored, replay("passed", ok(0))), 0)
        assertEquals(Triple("inconclusive", 1, "Login"), Triple(proof.verdict, proof.changedStep, proof.changed))
        // Two replays passed and one errored, and none failed, so the verdict is inconclusive. The
        // named step is the errored replay's last unpassed step, index 1 (Login), which has no
        // detail to add.
        assertEquals(2 to 1, proof.passes to proof.errors)
    }
}
