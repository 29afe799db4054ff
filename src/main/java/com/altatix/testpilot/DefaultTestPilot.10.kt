package com.altatix.testpilot

import com.altatix.automator.spec.SpecRun
import com.altatix.client.request.TestCaseRequest
import com.altatix.client.response.TestCaseResponse
import com.altatix.client.response.TestDiagnosisResponse
import com.altatix.client.response.TestRunResponse
import com.altatix.client.response.TestStepResultResponse
import com.altatix.testpilot.facts.CodeFacts
import com.altatix.testpilot.facts.Diagnosis
import com.altatix.testpilot.spec.SpecCheck
import java.nio.file.Files
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class DefaultTestPilot(
    /** The web face. */
    private val webTests: WebTesting,
    /** Where a test lives and how it reaches that site. */
    private val app: TestedApp,
    private val now: () -> Long,
    /** Code facts used by diagnosis, if supplied. */
    private val facts: CodeFacts? = null,
    /** Live progress: the test run now underway, keyed by the test's id, so the studio can show what has
     *  run and what is left while it runs. */
    internal val runsGoing: MutableStateFlow<Map<String, TestRunResponse>> = MutableStateFlow(emptyMap()),
) : TestPilot {
    /**
     * Returns null unless code facts are supplied, some step failed, and that step names a file.
     */
    private suspend fun diagnose(definition: TestCaseRequest, run: TestRunResponse): TestDiagnosisResponse? {
        val code = facts ?: return null
        // Run results and the definition's web steps are matched by position, so the first failed
        // result picks the web step to diagnose; if that index is past the definition's steps,
        // there is no diagnosis.
        val failed = run.steps.indexOfFirst { !it.passed }
        if (failed < 0) return null
        val step = definition.web.getOrNull(failed) ?: return null
        val file = step.fact?.file ?: return null
        val facts = code.of(file)
        return Diagnosis.of(failed, step, facts?.facts)
    }

    /**
     * Run one spec once and report it.
     *
     * * **watched** — whether this run should appear in [runsGoing]
     *   so a reader can watch it progress live.
     */
    private suspend fun specOnce(
        response: TestCaseResponse,
        spec: String,
        started: String,
        watched: Boolean,
    ): TestRunResponse {
        val definition = response.definition
        val runId = UUID.randomUUID().toString()
        val begun = now()
        val totalSteps = SpecCheck.steps(spec).size
        // Duration is measured afresh on every call, so each live snapshot shows the elapsed time
        // so far; total comes from the spec text, letting a watcher compare steps done against
        // steps expected.
        fun snapshot(status: String, steps: List<TestStepResultResponse>) = TestRunResponse(
            id = runId, status = status, startedAt = started,
            durationMs = now() - begun, steps = steps, total = totalSteps,
        )
        // Without a runner the run ends here as an error, before any access is requested or any
        // watched entry is added.
        val runner = webTests.specs
            ?: return snapshot("error", listOf(
                TestStepResultResponse(
                    index = 0, action = "Run the test", kind = "spec",
                    subject = definition.origin, passed = false,
                    why = "Tests kept as code cannot run here: Playwright's runner is not set up.",
                ),
            ))
        val token = app.access(response.project, definition.origin)
        val steps = mutableListOf<TestStepResultResponse>()
        var errored: String? = null
        // Starts as "error" so a runner whose event stream ends without a Finished event reports
        // the run as errored, not passed.
        var outcome = "error"
        // Watch this run live, so the studio can show it progressing (step by step) rather than appearing
        // all at once when it finishes. The map entry is added now and removed when the run settles.
        if (watched) runsGoing.update { it + (response.id to snapshot("running", emptyList())) }
        try {
            // Use the stored session only if there is one and its file still exists.
            val session = token?.session?.takeIf { Files.exists(it) }
            runner(
                SpecRun(
                    spec = spec,
                    baseUrl = definition.origin,
                    storageState = session,
                ),
            ).collect { event ->
                when (event) {
                    is SpecEvent.Step -> {
                        val failureWhy = event.error
                        steps += TestStepResultResponse(
                            index = steps.size,
                            action = event.description,
                            kind = event.kind,
                            subject = event.target.ifBlank { definition.origin },
                            passed = event.passed,
                            value = event.value,
                            why = failureWhy,
                        )
                        // Refresh the watched row with the step that just landed, so the studio's bar fills
                        // as the run goes rather than only when it ends.
                        if (watched) runsGoing.update { it + (response.id to snapshot("running", steps)) }
                    }

                    is SpecEvent.Finished -> {
                        // This error is used only for the extra failure row added below.
                        errored = event.error
                        outcome = event.status
                    }
                }
            }
        } finally {
            // Whatever happens, the run is over: it leaves the watched set.
            if (watched) runsGoing.update { it - response.id }
        }
        // Only a non-passed outcome can add a row, and only when no failed step exists, so a
        // failing run always shows at least one failed step.
        if (outcome != "passed") {
            // A run that did not pass but recorded no failed step still gets one failed row.
            if (steps.none { !it.passed }) {
                steps += TestStepResultResponse(
                    index = steps.size,
                    action = "Run the test",
                    kind = "spec",
                    subject = definition.origin,
                    passed = false,
                    why = errored ?: "The test did not pass.",
                )
            }
        }
        return snapshot(outcome, steps.toList())
    }
}
