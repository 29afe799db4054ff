/*
 * Takes the required "purpose" argument, stores it in the agent's ledger under the current screen,
 * and returns a confirmation naming that screen.
 */
package com.altatix.testpilot.agent.explorer

import com.altatix.ai.session.ToolArgs
import tools.jackson.databind.JsonNode

/** Record what the current screen is for. */
internal class PurposeTool(private val agent: ExplorerAgent) : suspend (JsonNode) -> String {

  override suspend fun invoke(args: JsonNode): String {
    agent.ledger.purpose(agent.here, ToolArgs.required(args, "purpose"))
    return "Noted what ${agent.here} is for."
  }
}
