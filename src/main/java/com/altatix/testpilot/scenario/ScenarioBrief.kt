package com.altatix.testpilot.scenario

import com.altatix.client.request.TestCaseRequest
import com.altatix.client.request.TestScenarioMessage

/** The input of a scenario drafter. [origin] is where the brief was built. */
data class ScenarioBrief(
    val origin: String,
    val messages: List<TestScenarioMessage>,
    val endpoints: List<ApiEndpoint>,
    val excerpts: List<SourceExcerpt>,
    /** What the definition already is, when the task is to change it. */
    val current: TestCaseRequest? = null,
    val problems: List<String> = emptyList(),
    val documentedBy: String? = null,
    val documented: List<String> = emptyList(),
)
