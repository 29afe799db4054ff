// Replacement for the maker's com.altatix.client.response case, run and proof types: written from this project's callers.
package com.altatix.client.response

import com.altatix.client.request.TestCaseRequest
import com.altatix.client.request.TestFact
import com.altatix.client.request.TestWebStep
import com.fasterxml.jackson.annotation.JsonIgnore

/** A saved test case, with its proof, its last run and the source files changed since it was written. */
data class TestCaseResponse(
    val id: String,
    val project: String,
    val definition: TestCaseRequest,
    val createdAt: Long,
    val updatedAt: Long,
    val proof: TestProofResponse? = null,
    val lastRun: TestRunResponse? = null,
    val stale: List<String> = emptyList(),
)

/** One run of a case (or of an unsaved try, with no case id). */
data class TestRunResponse(
    val id: String,
    val caseId: String?,
    val project: String,
    val title: String,
    val origin: String,
    val state: String,
    val startedAt: Long,
    val endedAt: Long,
    val traceId: String?,
    val steps: List<TestStepResultResponse>,
    val stepCount: Int,
    val startedBy: String? = null,
    val replayed: Boolean = false,
    val diagnosis: TestDiagnosisResponse? = null,
)

/** The result of one step of a run: an API call (first fields) or a browser step (later fields). */
data class TestStepResultResponse(
    val index: Int,
    val name: String = "",
    val method: String = "",
    val url: String = "",
    val passed: Boolean,
    val requestHeaders: Map<String, String> = emptyMap(),
    val requestBody: String? = null,
    val status: Int? = null,
    val responseHeaders: Map<String, String> = emptyMap(),
    val responseBody: String? = null,
    val elapsedMs: Long = 0,
    val saved: Map<String, String> = emptyMap(),
    val failures: List<String> = emptyList(),
    val error: String? = null,
    val spanId: String? = null,
    val description: String? = null,
    val action: String? = null,
    val route: String? = null,
    val durationMs: Long? = null,
    val problems: List<String> = emptyList(),
    val problem: String? = null,
    val screenshot: String? = null,
    val intent: Int? = null,
)

/** The verdict of replaying a case several times. */
data class TestProofResponse(
    val passes: Int,
    val runs: Int,
    val at: Long,
    val changedStep: Int?,
    val changed: String?,
    val errors: Int,
    val verdict: String,
) {
    /** Whether the case is proven. */
    @get:JsonIgnore
    val proven: Boolean get() = verdict == "proven"
}

/** Why a web step failed, and the fix or moved fact found for it. */
data class TestDiagnosisResponse(
    val verdict: String,
    val why: String,
    val index: Int,
    val fix: TestWebStep? = null,
    val moved: TestFact? = null,
)

/** A drafter's reply: the drafted case, its run, its problems and how many endpoints it knew. */
data class TestScenarioResponse(
    val reply: String,
    val definition: TestCaseRequest?,
    val run: TestRunResponse?,
    val problems: List<String>,
    val endpoints: Int,
)

/** Tests generated from an explore. */
data class TestGenerateResponse(val reply: String, val tests: List<TestCaseRequest>, val screens: Int)
