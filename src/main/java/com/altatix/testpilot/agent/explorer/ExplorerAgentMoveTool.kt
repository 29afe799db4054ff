package com.altatix.testpilot.agent.explorer

import com.altatix.ai.session.ToolArgs
import com.altatix.automator.web.ExploreMove
import tools.jackson.databind.JsonNode

/**
 * Tries the move named by the required `move` argument.
 */
internal class ExplorerAgentMoveTool(private val agent: ExplorerAgent) {
    /**
     * The move goes on with a null intent, since this tool reads no intent argument.
     */
    suspend operator fun invoke(args: JsonNode): String = agent.move(ExploreMove(ToolArgs.required(args, "move")), null)
}
