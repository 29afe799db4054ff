// Replacement for the maker's com.altatix.automator.api case, step, expectation, event and result types: written from this project's callers.
package com.altatix.automator.api

import tools.jackson.databind.JsonNode

/** An API test case: its [title], headers sent with every step, and the [steps] in order. */
data class ApiCase(val title: String, val headers: Map<String, String>, val steps: List<ApiStep>)

/**
 * One request of a case: [method] and [path] (with `{run}` and saved values filled in), [query],
 * [headers], a [json] or plain [body], what to [expect], and values to [save] from the answer
 * (`{"id": "$.id"}`).
 */
data class ApiStep(
    val name: String,
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val json: JsonNode?,
    val body: String?,
    val expect: ApiExpect,
    val save: Map<String, String>,
    val timeoutMs: Long?,
)

/** What a step's answer must be: its [status], [json] checks, [headers] (value contained) and at most [maxMs]. */
data class ApiExpect(val status: Int?, val json: List<JsonCheck>, val headers: Map<String, String>, val maxMs: Long?)

/** A check of the value at [path] (`$.items[0].name`): equal to [equalTo], [present] or not, of [type], or [contains] text. */
data class JsonCheck(val path: String, val equalTo: JsonNode?, val present: Boolean?, val type: String?, val contains: String?)

/** What a run reports. */
sealed interface ApiEvent

/** The case ended with [result]. */
data class ApiCaseFinished(val result: ApiCaseResult) : ApiEvent

/** How a case ended: every step passed, a step failed, or a request could not be sent. */
enum class ApiCaseStatus { PASSED, FAILED, ERROR }

/** A run of a case: its [status], times (epoch ms), the trace id sent with it and the steps that ran. */
data class ApiCaseResult(
    val status: ApiCaseStatus,
    val startedAt: Long,
    val endedAt: Long,
    val traceId: String,
    val steps: List<ApiStepResult>,
)

/** One step as it ran: what went out, what came back, what was saved and what failed. */
data class ApiStepResult(
    val index: Int,
    val name: String,
    val method: String,
    val url: String,
    val passed: Boolean,
    val requestHeaders: Map<String, String>,
    val requestBody: String?,
    val status: Int?,
    val responseHeaders: Map<String, String>,
    val responseBody: String?,
    val elapsedMs: Long,
    val saved: Map<String, String>,
    val failures: List<String>,
    val error: String?,
    val spanId: String?,
)
