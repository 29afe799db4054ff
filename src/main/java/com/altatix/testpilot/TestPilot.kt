package com.altatix.testpilot

import com.altatix.client.request.TestCaseRequest
import com.altatix.client.request.TestPlanEditRequest
import com.altatix.client.request.TestScenarioRequest
import com.altatix.client.response.TestCaseResponse
import com.altatix.client.response.TestRunResponse
import com.altatix.client.response.TestScenarioResponse
import java.nio.file.Path
import kotlinx.coroutines.flow.StateFlow

// ── The product ───────────────────────────────────────────────────────

/**
 * Testing as a service.
 *
 * Test cases: [cases] lists and [case] reads the ones saved for a project. [save]
 * keeps a reusable case; [delete] removes one.
 *
 * Running a case: [run] runs a saved one; [tryRun] runs a case without saving it first.
 *
 * Writing a case: [draft] plans cases from a scenario, [editPlan] edits a project's plan,
 * [write] writes one case, and [prove] proves one.
 *
 * Seeing it work: [live] shows runs as they happen. [runs] and [picture] let a finished
 * run be looked at again.
 *
 * Stopping a run: [stop].
 */
interface TestPilot : AutoCloseable {

    // ── Test cases ────────────────────────────────────────────────────
    /** Save a reusable test case. */
    suspend fun save(project: String, definition: TestCaseRequest, id: String? = null): TestCaseResponse

    /** Remove a saved test case. */
    suspend fun delete(id: String)

    /** The test cases saved for a project. */
    suspend fun cases(project: String): List<TestCaseResponse>

    /** One test case. */
    suspend fun case(id: String): TestCaseResponse

    // ── Running ───────────────────────────────────────────────────────
    /** Run one of your saved test cases. */
    suspend fun run(id: String): TestRunResponse

    /** Run a test case without saving it first. */
    suspend fun tryRun(project: String, definition: TestCaseRequest): TestRunResponse

    /** Stop a run. */
    suspend fun stop(id: String)

    /** Runs as they happen, by id. */
    val live: StateFlow<Map<String, TestRunResponse>>

    // ── Writing test cases ────────────────────────────────────────────
    /** Draft a plan from a scenario. */
    suspend fun draft(project: String, scenario: TestScenarioRequest): TestScenarioResponse

    /** Edit a project's test plan; returns its test cases. */
    suspend fun editPlan(project: String, edit: TestPlanEditRequest): List<TestCaseResponse>

    /** Write one test case. */
    suspend fun write(id: String): TestCaseResponse

    /** Prove one written case. */
    suspend fun prove(id: String): TestCaseResponse

    // ── Looking at a run ──────────────────────────────────────────────
    /** The runs of a test case. */
    suspend fun runs(id: String): List<TestRunResponse>

    /** One of a run's recorded pictures, by name; null when there is none. */
    suspend fun picture(runId: String, name: String): Path?

    /**
     * Does nothing by default, so an implementation that holds nothing open need not override it.
     * An implementation that opens connections, browsers or files must override close to release
     * them, because callers that use `use` or try-with-resources on a TestPilot get only this call
     * at the end. The no-op can run any number of times, but overrides should not assume they will
     * be called just once.
     */
    override fun close() {}
}
