// Replacement for the maker's com.altatix.client.request types: written from this project's callers.
package com.altatix.client.request

import com.altatix.client.response.TestApiAuth
import com.altatix.client.response.TestChatPlan
import com.altatix.client.response.TestUseCaseEdit
import tools.jackson.databind.JsonNode

/** A test case as the developer defines it: an API case (steps), a web case (web steps or intents) or a spec. */
data class TestCaseRequest(
    val title: String,
    val kind: String = "api",
    val origin: String = "",
    val mode: String = "test",
    val runner: String? = null,
    val notes: String? = null,
    val headers: Map<String, String> = emptyMap(),
    val steps: List<TestStepRequest> = emptyList(),
    val web: List<TestWebStep> = emptyList(),
    val spec: String? = null,
    val intents: List<String> = emptyList(),
    val basis: List<TestBasis> = emptyList(),
    val sources: Map<String, String> = emptyMap(),
    val screens: List<String> = emptyList(),
    val useCase: String? = null,
    val group: String? = null,
    val category: String? = null,
    val priority: String? = null,
)

/** One HTTP call of an API case, with what it expects and what it saves for later steps. */
data class TestStepRequest(
    val name: String,
    val method: String,
    val path: String,
    val query: Map<String, String> = emptyMap(),
    val headers: Map<String, String> = emptyMap(),
    val json: JsonNode? = null,
    val body: String? = null,
    val expect: TestExpectRequest = TestExpectRequest(),
    val save: Map<String, String> = emptyMap(),
    val timeoutMs: Long? = null,
)

/** What an API step expects of its answer. */
data class TestExpectRequest(
    val status: Int? = null,
    val json: List<TestJsonCheck> = emptyList(),
    val headers: Map<String, String> = emptyMap(),
    val maxMs: Long? = null,
)

/** A check on one JSON path of an answer. */
data class TestJsonCheck(
    val path: String,
    val equalTo: JsonNode? = null,
    val present: Boolean? = null,
    val type: String? = null,
    val contains: String? = null,
)

/** One browser step of a web case. */
data class TestWebStep(
    val action: String,
    val role: String? = null,
    val name: String? = null,
    val value: String? = null,
    val intent: Int? = null,
    val testId: String? = null,
    val fact: TestFact? = null,
)

/** A fact found in the app's source: a rule, guard, field, test id or text, with where it is. */
data class TestFact(
    val kind: String,
    val file: String,
    val line: Int,
    val text: String,
    val detail: String? = null,
)

/** What an intent of a case rests on: a fact, something seen or made, or an assumption. */
data class TestBasis(
    val intent: Int,
    val kind: String,
    val fact: TestFact? = null,
)

/** One message of a conversation with a drafter. */
data class TestScenarioMessage(val role: String, val text: String)

/** A request to draft an API test from a scenario. */
data class TestScenarioRequest(
    val messages: List<TestScenarioMessage> = emptyList(),
    val origin: String,
    val current: TestCaseRequest? = null,
    val runner: String? = null,
)

/** A bulk edit of a project's plan: cases saved (upserted) and ids removed. */
data class TestPlanEditRequest(val saved: List<TestPlanCase> = emptyList(), val removed: List<String> = emptyList())

/** One saved case of a plan edit; a null id makes a new case. */
data class TestPlanCase(val id: String? = null, val definition: TestCaseRequest)

/** A project to create or update: its name and its sub-folder. */
data class TestProjectRequest(val name: String, val path: String = "")

/** A project's setup to save: its targets (or the single web/API target), sign-in, API docs and context. */
data class TestSetupRequest(
    val targets: List<TestTargetRequest>? = null,
    val web: String? = null,
    val api: String? = null,
    val runner: String? = null,
    val signIn: String? = null,
    val username: String? = null,
    val password: String? = null,
    val apiAuth: TestApiAuth? = null,
    val apiDocs: String? = null,
    val context: List<String> = emptyList(),
)

/** One target of a setup to save. */
data class TestTargetRequest(
    val id: String? = null,
    val kind: String,
    val name: String? = null,
    val origin: String,
    val runner: String? = null,
    val signIn: String = "none",
    val username: String? = null,
    val secret: String? = null,
    val apiAuth: TestApiAuth? = null,
    val apiDocs: String? = null,
)

/** A request to explore an API target, with or without writing calls. */
data class TestApiExploreRequest(val target: String? = null, val writes: Boolean = false)

/** A request to generate tests from an explore. */
data class TestGenerateRequest(
    val messages: List<TestScenarioMessage> = emptyList(),
    val files: List<String> = emptyList(),
    val group: String? = null,
    val useCase: String? = null,
)

/** A change to one use case. */
data class TestUseCaseChange(
    val key: String,
    val title: String? = null,
    val approved: Boolean? = null,
    val deleted: Boolean? = null,
    val edit: TestUseCaseEdit? = null,
    val pinned: String? = null,
)

/** A use case the developer adds or confirms. */
data class TestUseCaseNew(
    val id: String = "",
    val title: String,
    val persona: String? = null,
    val start: String? = null,
    val notes: String? = null,
)

/** Changes to use cases and use cases added. */
data class TestUseCaseEditRequest(
    val changes: List<TestUseCaseChange> = emptyList(),
    val added: List<TestUseCaseNew> = emptyList(),
)

/** Use cases the developer confirms. */
data class TestUseCaseConfirmRequest(val useCases: List<TestUseCaseNew> = emptyList())

/** A chat about use cases. */
data class TestUseCaseChatRequest(val messages: List<TestScenarioMessage> = emptyList())

/** The first message of a test-agent chat. */
data class TestChatStartRequest(
    val text: String,
    val origin: String? = null,
    val attachments: List<MediaAttachment> = emptyList(),
    val files: List<String> = emptyList(),
    val model: String? = null,
    val thinking: String? = null,
)

/** A later message of a test-agent chat. */
data class TestChatMessageRequest(
    val text: String,
    val attachments: List<MediaAttachment> = emptyList(),
    val files: List<String> = emptyList(),
    val model: String? = null,
    val thinking: String? = null,
)

/** The plan the developer confirms, maybe edited. */
data class TestChatConfirmRequest(val plan: TestChatPlan, val model: String? = null, val thinking: String? = null)

/** How to watch a chat's run: which browser ("app" or "chrome") and at what pace ("fast", "watch", "slow"). */
data class TestChatWatchRequest(val browser: String? = null, val pace: String? = null)
