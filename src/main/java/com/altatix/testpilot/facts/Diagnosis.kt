package com.altatix.testpilot.facts

import com.altatix.client.request.TestFact
import com.altatix.client.request.TestWebStep
import com.altatix.client.response.TestDiagnosisResponse

/**
 * Diagnose a failed step against the fact map of the code as it is *now*.
 *
 * When a step fails, either the app broke, or the test is out of date (the step
 * points at text or an element the code no longer has). The step's recorded fact
 * is compared with the current facts to tell the two apart.
 */
object Diagnosis {

    /**
     * A null result means no verdict: only a step that carries a recorded fact can be judged
     * against the current facts.
     */
    fun of(index: Int, step: TestWebStep, now: List<TestFact>?): TestDiagnosisResponse? {
        val was = step.fact ?: return null
        val where = "${was.file}:${was.line}"
        // A null fact list is read as the whole file being gone, which always makes the step
        // outdated.
        if (now == null) {
            return TestDiagnosisResponse(
                verdict = "outdated",
                why = "${was.file}, where “${was.text}” was written, is gone: this step needs writing again.",
                index = index,
            )
        }
        // Kind and text must match exactly, in any file and at any line. If the text still exists
        // anywhere, the app is blamed, not the test.
        val same = now.firstOrNull { it.kind == was.kind && it.text == was.text }
        if (same != null) {
            return TestDiagnosisResponse(
                verdict = "bug",
                why = "The code still says “${same.text}” (${same.file}:${same.line}), and the app " +
                    "did otherwise: ${what(was)}.",
                index = index,
                moved = same,
            )
        }
        // A replacement must share the kind and the leading detail word, and lie within NEAR_LINES
        // of the old line. Recorded at line 40, a fact at 52 qualifies (12) but one at 56 does not
        // (16); the nearest wins.
        val near = now
            .filter { it.kind == was.kind && kotlin.math.abs(it.line - was.line) <= NEAR_LINES }
            .filter { sameElement(it, was) }
            .minByOrNull { kotlin.math.abs(it.line - was.line) }
        if (near == null) {
            return TestDiagnosisResponse(
                verdict = "outdated",
                why = "“${was.text}” is no longer in ${was.file} (it was at $where): the test is out " +
                    "of date and this step needs writing again.",
                index = index,
            )
        }
        return TestDiagnosisResponse(
            verdict = "outdated",
            why = "“${was.text}” is no longer in ${was.file}; the code now says “${near.text}” " +
                "(line ${near.line}). The test is out of date, not the app.",
            index = index,
            fix = fixed(step, was, near),
            moved = near,
        )
    }

    /** Whether both details start with the same part, up to the first space or comma. */
    private fun sameElement(near: TestFact, was: TestFact): Boolean {
        // Two null details count as the same element, while null against non-null does not.
        val a = near.detail?.substringBefore(' ')?.substringBefore(',')
        val b = was.detail?.substringBefore(' ')?.substringBefore(',')
        return a == b
    }

    /** What the app should have shown, read off the step's fact. */
    private fun what(was: TestFact): String = when (was.kind) {
        "rule" -> "this rule's message should have shown"
        "testid" -> "this element should have been there"
        else -> "this text should have been on the page"
    }

    /** The same step, pointed at the exact string that is there now. */
    private fun fixed(step: TestWebStep, was: TestFact, now: TestFact): TestWebStep {
        return when {
            // Checked first, so a step whose testId equals the old text has its testId rewritten
            // even when it also has a name or value.
            step.testId == was.text -> step.copy(testId = now.text, fact = now)
            step.action == "see text" -> step.copy(value = now.text, fact = now)
            else -> step.copy(name = now.text, fact = now)
        }
    }

    /** How much a line number may move and still be the same element. */
    const val NEAR_LINES = 15
}
