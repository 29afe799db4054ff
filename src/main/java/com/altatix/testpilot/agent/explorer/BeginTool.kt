package com.altatix.testpilot.agent.explorer

import com.altatix.ai.session.ToolArgs
import tools.jackson.databind.JsonNode

/** Begins a feature with its title and an optional persona. */
internal class BeginTool(private val agent: ExplorerAgent) : suspend (JsonNode) -> String {

  /**
   * Title is required and persona optional, so features can begin without one.
   */
  override suspend fun invoke(args: JsonNode): String =
    agent.begin(ToolArgs.required(args, "title"), ToolArgs.text(args, "persona"))
}
