// Replacement for the maker's com.altatix.client.response test-agent chat types: written from this project's callers.
package com.altatix.client.response

/** A test-agent chat: its phase, entries, plan, spec and how it is watched. */
data class TestChatResponse(
    val id: String,
    val project: String,
    val origin: String,
    val phase: String,
    val busy: Boolean = false,
    val entries: List<TestChatEntry> = emptyList(),
    val fixesLeft: Int = 2,
    val plan: TestChatPlan? = null,
    val title: String? = null,
    val spec: String? = null,
    val specSteps: List<TestChatSpecStep> = emptyList(),
    val watch: TestChatWatch = TestChatWatch(),
    val model: String? = null,
)

/** One entry of a chat. */
data class TestChatEntry(
    val id: Int,
    val kind: String,
    val text: String? = null,
    val at: Long = 0,
    val plan: TestChatPlan? = null,
    val spec: String? = null,
    val runResult: TestChatRun? = null,
    val tool: String? = null,
    val call: String? = null,
    val output: String? = null,
    val attachments: List<String> = emptyList(),
    val files: List<String> = emptyList(),
    val question: TestChatQuestion? = null,
    val verdict: String? = null,
)

/** A question the agent asks, with options to choose from. */
data class TestChatQuestion(val question: String, val options: List<String> = emptyList())

/** A test plan the agent proposes. */
data class TestChatPlan(
    val title: String,
    val steps: List<TestChatPlanStep> = emptyList(),
    val data: String? = null,
    val confirmed: Boolean = false,
)

/** One step of a plan. */
data class TestChatPlanStep(val title: String, val expect: String? = null, val source: String? = null)

/** Where a step of the spec is. */
data class TestChatSpecStep(val index: Int, val title: String, val startLine: Int, val endLine: Int)

/** A run of a chat's spec. */
data class TestChatRun(
    val state: String = "running",
    val summary: String? = null,
    val steps: List<TestChatRunStep> = emptyList(),
    val action: String? = null,
    val error: String? = null,
    val line: Int? = null,
    val snippet: String? = null,
    val screenshot: String? = null,
    val durationMs: Long? = null,
)

/** One step of a spec run. */
data class TestChatRunStep(
    val index: Int,
    val title: String,
    val state: String,
    val durationMs: Long? = null,
    val error: String? = null,
)

/** How a chat's run is watched: in which browser and at what pace. */
data class TestChatWatch(val browser: String = "app", val pace: String = "watch")

/** How long a spec run may take at each pace. */
object TestChatPace {
    /** The time allowed for a spec run at this pace ("fast", "watch" or "slow"), in milliseconds. */
    fun millis(pace: String): Long = when (pace) {
        "fast" -> 60_000L
        "slow" -> 600_000L
        else -> 180_000L
    }
}
