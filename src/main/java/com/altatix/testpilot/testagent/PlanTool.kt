/*
 * Checks a proposed test plan, makes it the chat's plan in the planned phase, clears any older
 * draft and logs the plan as a chat entry; the reply points the caller to draft_spec, which
 * accepts only a planned or confirmed phase.
 */
package com.altatix.testpilot.testagent

import com.altatix.ai.session.SessionRefusal
import com.altatix.ai.session.ToolArgs
import com.altatix.client.response.TestChatEntry
import com.altatix.client.response.TestChatPlan

import tools.jackson.databind.JsonNode

/** Show the developer the steps before anything runs. */
internal suspend fun planTool(
    tools: TestAgentChats.Tools,
    chats: TestAgentChats,
    args: JsonNode,
): String {
    val steps = tools.steps(args.path("steps"))
    if (steps.isEmpty()) throw SessionRefusal("steps is required: at least one, the last a check.")
    // A plan whose last step has a null or blank expect is refused, so every kept plan ends in a
    // check.
    if (steps.last().expect.isNullOrBlank()) {
        throw SessionRefusal("The last step must be a check: give it what it expects.")
    }
    val plan = TestChatPlan(
        ToolArgs.required(args, "title"), steps, ToolArgs.text(args, "data"),
    )
    tools.chat.set {
        it.copy(phase = "planned", plan = plan, title = plan.title)
    }
    // A new plan obsoletes a draft written for the last one.
    tools.chat.draft = null
    tools.chat.draftFor = null
    tools.chat.add(TestChatEntry(0, kind = "plan", plan = plan, at = chats.now()))
    return "Plan shown: ${steps.size} steps. Now write its spec with draft_spec, while what you read is fresh; it runs only once the developer confirms."
}
