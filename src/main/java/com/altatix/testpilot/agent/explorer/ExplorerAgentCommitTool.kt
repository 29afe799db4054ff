package com.altatix.testpilot.agent.explorer

import com.altatix.ai.session.ToolArgs
import tools.jackson.databind.JsonNode

/**
 * Commits on the element given by the required role and name, with an optional intent.
 */
internal class ExplorerAgentCommitTool(private val agent: ExplorerAgent) {
    /**
     * Unlike press, role and name are both read as required here; only intent is optional.
     */
    suspend operator fun invoke(args: JsonNode): String =
        agent.commit(
            ToolArgs.required(args, "role"),
            ToolArgs.required(args, "name"),
            ToolArgs.text(args, "intent"),
        )
}
