package com.altatix.testpilot.plan

import com.altatix.client.request.TestScenarioMessage
import com.altatix.client.response.TestScreenLinkResponse
import com.altatix.client.response.TestScreenResponse
import com.altatix.testpilot.facts.FactSheet
import com.altatix.testpilot.scenario.ApiEndpoint
import com.altatix.testpilot.scenario.SourceExcerpt

/** The input to planning: the discovered surface plus the request. */
data class PlanBrief(
    val web: String,
    val api: String?,
    val screens: List<TestScreenResponse>,
    val links: List<TestScreenLinkResponse>,
    val endpoints: List<ApiEndpoint>,
    val code: List<SourceExcerpt>,
    val documents: List<SourceExcerpt>,
    /** The planning dialogue so far. */
    val conversation: List<TestScenarioMessage> = emptyList(),
    val existing: List<String> = emptyList(),
    /** The area this plan is scoped to, if any. */
    val focus: String? = null,
    /** Facts gathered about the project. */
    val facts: FactSheet = FactSheet(emptyList()),
    /** Source id → a handle for that source. */
    val sources: Map<String, String> = emptyMap(),
    /** What the api docs were read from. */
    val documentedBy: String? = null,
    /** "METHOD path" to operationId. */
    val operations: Map<String, String> = emptyMap(),
    /** Titles of the discovered use cases. */
    val useCases: List<String> = emptyList(),
    /** Excerpts of attached documents. */
    val attached: List<SourceExcerpt> = emptyList(),
    /** Sources that couldn't be read. */
    val unread: List<String> = emptyList(),
    /** The root of the scope, or null when none. */
    val root: String? = null,
)
