package com.altatix.testpilot.agent.explorer

import com.altatix.ai.session.ToolArgs
import tools.jackson.databind.JsonNode

/**
 * Asserts one observed fact; every argument is optional.
 */
internal class ExplorerAgentVerifyTool(private val agent: ExplorerAgent) {
    /**
     * The `url` argument is passed on as address. None of the five arguments is checked here.
     */
    suspend operator fun invoke(args: JsonNode): String =
        agent.verify(
            text = ToolArgs.text(args, "text"),
            role = ToolArgs.text(args, "role"),
            name = ToolArgs.text(args, "name"),
            address = ToolArgs.text(args, "url"),
            intent = ToolArgs.text(args, "intent"),
        )
}
