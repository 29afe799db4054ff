/*
 * Checks two readers of test cases. TestCases.problems returns readable messages for whatever
 * makes a case invalid, judged by the rules of its kind: observe, web, spec or plan.
 * TestCases.summary reduces a run to one line that names its first failing step, or reports how
 * far it got.
 */
package com.altatix.testpilot.pilot

import com.altatix.client.request.TestCaseRequest
import com.altatix.client.request.TestStepRequest
import com.altatix.client.request.TestWebStep
import com.altatix.client.response.TestRunResponse
import com.altatix.client.response.TestStepResultResponse
import com.altatix.testpilot.TestCases
import com.altatix.testpilot.spec.SpecCheck
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** TestCases.problems: each kind of case is held to its own rules. */
class TestCasesTest {
    private val origin = "http://127.0.0.1:3000"

    @Test
    fun `an observe case may not write, a web case needs a check and may find by test id, a spec is held to SpecCheck and a plan to its title, kind and origin`() {
        val observe = TestCaseRequest(title = "Items", origin = origin, mode = "observe",
            steps = listOf(TestStepRequest("List", "get", "/items"), TestStepRequest("Add", "post", "/items")))
        // The lowercase post is reported as POST, and step numbers are one-based: Add, at index 1,
        // is called step 2.
        assertEquals(listOf("Step 2 (Add) sends POST; an observe case only reads (GET, HEAD, OPTIONS)."), TestCases.problems(observe))

        val unchecked = TestCaseRequest(title = "Save", kind = "web", origin = origin,
            web = listOf(TestWebStep("navigate", value = "/"), TestWebStep("click", "button", "Save")))
        // Navigate and click are not checks, so this case alone is refused.
        assertEquals(listOf("A web test needs at least one check (see, see text or url)."), TestCases.problems(unchecked))
        // A step may find its element by test id alone.
        val byTestId = unchecked.copy(web = listOf(TestWebStep("navigate", value = "/"), TestWebStep("see", testId = "total")))
        // A see with a testId and no role or name still counts as a check, so no problems are
        // reported.
        assertEquals(emptyList(), TestCases.problems(byTestId))

        // A spec with no web steps is not asked for a check, only for what SpecCheck finds.
        val spec = """
            import { test, expect } from '@playwright/test';

            test('waits', async ({ page }) => {
              await page.waitForTimeout(1000);
            });
        """.trimIndent()
        val specProblems = SpecCheck.problems(spec).map { it.message }
        assertTrue(specProblems.isNotEmpty())
        // The spec's problems are exactly SpecCheck's messages, in the same order; the web rule
        // about needing a check is not added.
        assertEquals(specProblems, TestCases.problems(TestCaseRequest(title = "Waits", kind = "web", origin = origin, spec = spec)))

        // A plan has no steps, yet is not asked for any: only its kind and origin are wrong here.
        val plan = TestCases.problems(TestCaseRequest(title = "Greets", kind = "mobile", origin = "http://example.com", intents = listOf("Greets")))
        // The case has intents and no steps and gets exactly two problems, kind first and origin
        // second; its title passes.
        assertEquals(2, plan.size, "$plan")
        assertEquals("mobile is not a kind of test; use api or web.", plan[0])
        assertTrue("not on this machine" in plan[1], plan[1])
    }

    @Test
    fun `a run's summary names its first failing step, and a run that could not run is never passed`() {
        // Every step carries a status 500 failure whether it passed or not, so the summary has to
        // choose by passed rather than by failures.
        fun step(index: Int, passed: Boolean) = TestStepResultResponse(index, "Step ${index + 1}", passed = passed, failures = listOf("status 500"))
        fun run(state: String, vararg steps: TestStepResultResponse) =
            TestRunResponse("r", "c", "p", "t", origin, state, 0, 0, null, steps.toList(), 3)

        // Index 0 is reported as step 1, followed by the step's name and its failure.
        assertEquals("Failed at step 1 (Step 1): status 500", TestCases.summary(run("failed", step(0, false), step(1, true))))
        // An error run with no step results reports 0 of the run's 3 steps and is never called
        // passed.
        assertEquals("Could not run after 0 of 3 steps.", TestCases.summary(run("error")))
        assertEquals("Passed: 3 of 3 steps.", TestCases.summary(run("passed", step(0, true), step(1, true), step(2, true))))
    }
}
