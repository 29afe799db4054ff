package com.altatix.testpilot.agent.explorer

import com.altatix.ai.session.SessionRefusal
import com.altatix.ai.session.ToolArgs
import com.altatix.automator.web.WebStep
import tools.jackson.databind.JsonNode

/**
 * Presses a key. Role and name are optional; only [key] is required, and it must be one of
 * [ExplorerAgent.KEYS].
 */
internal class ExplorerAgentPressTool(private val agent: ExplorerAgent) {
    suspend operator fun invoke(args: JsonNode): String {
        val key = ToolArgs.required(args, "key")
        // The check runs before any step is built, so a key outside KEYS never reaches agent.step;
        // the refusal message lists every allowed key.
        if (key !in ExplorerAgent.KEYS) {
            throw SessionRefusal(
                "$key is not a key the explorer presses: ${ExplorerAgent.KEYS.joinToString()}.",
            )
        }
        val step =
            WebStep(
                action = "press",
                role = ToolArgs.text(args, "role"),
                name = ToolArgs.text(args, "name"),
                key = key,
            )
        return agent.step(step, ToolArgs.text(args, "intent"))
    }
}
