package com.altatix.testpilot.agent.explorer

import com.altatix.ai.session.ToolArgs
import tools.jackson.databind.JsonNode

/** Notes one observation together with the state it was made in. */
internal class NoteTool(private val agent: ExplorerAgent) : suspend (JsonNode) -> String {

  /**
   * Observed and state are both required so a note never lacks its state; why is optional.
   */
  override suspend fun invoke(args: JsonNode): String =
    agent.note(
      observed = ToolArgs.required(args, "observed"),
      state = ToolArgs.required(args, "state"),
      why = ToolArgs.text(args, "why"),
    )
}
