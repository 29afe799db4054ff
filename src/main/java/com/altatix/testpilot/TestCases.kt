package com.altatix.testpilot

import com.altatix.automator.api.ApiCase
import com.altatix.automator.api.ApiCaseResult
import com.altatix.automator.api.ApiCaseStatus
import com.altatix.automator.api.ApiCases
import com.altatix.automator.api.ApiExpect
import com.altatix.automator.api.ApiStep
import com.altatix.automator.api.ApiStepResult
import com.altatix.automator.api.JsonCheck
import com.altatix.automator.site.Origins
import com.altatix.automator.web.WebStep
import com.altatix.client.request.TestBasis
import com.altatix.client.request.TestCaseRequest
import com.altatix.client.request.TestStepRequest
import com.altatix.client.response.TestRunResponse
import com.altatix.client.response.TestStepResultResponse
import com.altatix.testpilot.spec.SpecCheck

/**
 * Bridges a saved test definition and what running it produced.
 *
 * The checks themselves live in [ApiCases] and are not duplicated here.
 */
object TestCases {

    /**
     * Upper bound on [TestCaseRequest.steps].
     */
    const val MAX_STEPS = 100

    /**
     * Whether [definition] is a plan. Its shape says so plainly, with no field to set
     * and no flag to forget: an API test carries [TestCaseRequest.steps], a web test
     * carries [TestCaseRequest.web] or [TestCaseRequest.spec]; a plan has
     * [TestCaseRequest.intents] and none of them.
     */
    fun planned(definition: TestCaseRequest): Boolean =
        definition.spec == null && definition.steps.isEmpty() && definition.web.isEmpty() && definition.intents.isNotEmpty()

    /**
     * The problems that would make [definition] impossible to run, in the order an
     * author should see them.
     *
     * A plan ([planned] is true) is held only to what makes it a plan worth saving:
     * a title, a kind TestPilot will run, and an origin it will call.
     */
    fun problems(definition: TestCaseRequest): List<String> {
        // Plans are checked first. A plan has no steps or web actions, so the web branch would
        // report a missing check and the API branch would check an empty case.
        if (planned(definition)) return buildList {
            if (definition.title.isBlank()) add("A test needs a title.")
            if (definition.kind !in setOf("api", "web")) add("${definition.kind} is not a kind of test; use api or web.")
            // Every failure counts as a problem, even one without a message.
            runCatching { Origins.requireLoopback(definition.origin) }.onFailure { add(it.message ?: "") }
        }

        // This must come before the plain web branch, because a spec test may have no web steps
        // and would fail the check requirement.
        if (definition.kind == "web" && definition.spec != null) {
            // A natural-language spec is the whole test: it is held to a title,
            // a loopback origin and the spec's own checks.
            return buildList {
                if (definition.title.isBlank()) add("A test needs a title.")
                runCatching { Origins.requireLoopback(definition.origin) }.onFailure { add(it.message ?: "") }
                // spec is non-null here, so the fallback only satisfies the type.
                SpecCheck.problems(definition.spec ?: "").forEach { add(it.message) }
            }
        }

        if (definition.kind == "web") return buildList {
            if (definition.title.isBlank()) add("A test needs a title.")
            runCatching { Origins.requireLoopback(definition.origin) }.onFailure { add(it.message ?: "") }
            definition.web.forEachIndexed { index, step ->
                WebStep(step.action, step.role, step.name, step.value, step.testId).problem()?.let { add("Step ${index + 1}: $it") }
            }
            if (definition.web.none { it.action in WebStep.CHECKS }) add("A web test needs at least one check (see, see text or url).")
        }

        return buildList {
            // Every kind other than web ends up here, so an unknown kind is reported and still
            // gets the API checks.
            if (definition.kind != "api") add("${definition.kind} is not a kind of test; use api or web.")
            if (definition.mode !in setOf("test", "observe")) add("${definition.mode} is not a mode; use test or observe.")
            runCatching { Origins.requireLoopback(definition.origin) }.onFailure { add(it.message ?: "") }
            // Exactly 100 steps is allowed.
            if (definition.steps.size > MAX_STEPS) add("A case has at most $MAX_STEPS steps.")
            // An observe case may only read, so every step must use a safe method.
            if (definition.mode == "observe") {
                definition.steps.forEachIndexed { index, step ->
                    if (step.method.uppercase() !in ApiCases.SAFE_METHODS) {
                        add("Step ${index + 1} (${step.name}) sends ${step.method.uppercase()}; an observe case only reads (GET, HEAD, OPTIONS).")
                    }
                }
            }
            // This runs even when earlier problems were found, so the author sees every problem at
            // once.
            addAll(ApiCases.problems(api(definition)))
        }
    }

    /** The case a server can run, from the definition as sent. */
    fun api(definition: TestCaseRequest) = ApiCase(
        title = definition.title,
        headers = definition.headers,
        steps = definition.steps.map { step(it) },
    )

    /**
     * The method is uppercased so that "get" and "GET" run the same way, matching the observe
     * check.
     */
    private fun step(request: TestStepRequest) = ApiStep(
        name = request.name,
        method = request.method.uppercase(),
        path = request.path,
        query = request.query,
        headers = request.headers,
        json = request.json,
        body = request.body,
        expect = ApiExpect(
            status = request.expect.status,
            json = request.expect.json.map { JsonCheck(it.path, it.equalTo, it.present, it.type, it.contains) },
            headers = request.expect.headers,
            maxMs = request.expect.maxMs,
        ),
        save = request.save,
        timeoutMs = request.timeoutMs,
    )

    /** The stored record of a run of [definition] that produced [result]. */
    fun response(
        id: String,
        caseId: String?,
        project: String,
        definition: TestCaseRequest,
        result: ApiCaseResult,
    ): TestRunResponse = TestRunResponse(
        id,
        caseId,
        project,
        definition.title,
        definition.origin,
        when (result.status) {
            ApiCaseStatus.PASSED -> "passed"
            ApiCaseStatus.FAILED -> "failed"
            // summary relies on this exact "error" string to choose its wording.
            ApiCaseStatus.ERROR -> "error"
        },
        result.startedAt,
        result.endedAt,
        result.traceId,
        result.steps.map { step(it) },
        definition.steps.size,
    )

    /**
     * The arguments are positional, so their order must follow the TestStepResultResponse
     * constructor.
     */
    private fun step(result: ApiStepResult) = TestStepResultResponse(
        result.index,
        result.name,
        result.method,
        result.url,
        result.passed,
        result.requestHeaders,
        result.requestBody,
        result.status,
        result.responseHeaders,
        result.responseBody,
        result.elapsedMs,
        result.saved,
        result.failures,
        result.error,
        result.spanId,
    )

    /**
     * Carries [old]'s basis onto the intents just edited, matching each intent by
     * its words: an intent that kept its words kept its basis. An intent [old] never
     * had is filed as an assumption; one [old] had without a basis gets none.
     *
     * With no [old] to follow, the basis sent with [new] is kept for the intents it
     * points at; if none was sent, every intent is assumed.
     */
    fun rebased(old: TestCaseRequest?, new: TestCaseRequest): List<TestBasis> {
        val assumed = { index: Int -> TestBasis(index, "assumed") }
        if (old == null) {
            return if (new.basis.isEmpty()) {
                new.intents.indices.map(assumed)
            } else {
                // Entries that point outside the new intents are discarded rather than kept
                // dangling.
                new.basis.filter { it.intent in new.intents.indices }
            }
        }
        // Old basis entries pointing past old.intents are dropped. If two old intents share the
        // same words, the later one's basis wins.
        val byWords = old.basis.mapNotNull { basis -> old.intents.getOrNull(basis.intent)?.let { it to basis } }.toMap()
        val known = old.intents.toSet()
        // Matching is by words, not position. An intent moved from index 2 to 0 keeps its basis,
        // renumbered to 0. Words that are new get "assumed", and old words that never had a basis
        // get nothing.
        return new.intents.mapIndexedNotNull { index, words ->
            byWords[words]?.copy(intent = index)
                ?: if (words !in known) assumed(index) else null
        }
    }

    /**
     * One line for the reader: what passed, or where it stopped and why.
     */
    fun summary(run: TestRunResponse): String {
        // The first step that did not pass decides. With 3 of 5 recorded and passing, it reports
        // "Passed: 3 of 5 steps."; a run that failed or could not run with no such step says so.
        val failed = run.steps.firstOrNull { !it.passed }
        val verb = if (run.state == "error") "Could not run" else "Failed"
        return if (failed == null) {
            if (run.state == "failed" || run.state == "error") "$verb after ${run.steps.size} of ${run.stepCount} steps."
            else "Passed: ${run.steps.size} of ${run.stepCount} steps."
        } else {
            "$verb at step ${failed.index + 1} (${failed.name}): ${failed.error ?: failed.failures.firstOrNull().orEmpty()}"
        }
    }
}
