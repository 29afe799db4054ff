package com.altatix.testpilot.agent.explorer

import com.altatix.ai.session.ToolArgs
import tools.jackson.databind.JsonNode

/** Opens a destination by its path, with an optional intent. */
internal class OpenTool(private val agent: ExplorerAgent) : suspend (JsonNode) -> String {

  /**
   * The path is required and the intent optional; agent.open's reply is returned unchanged.
   */
  override suspend fun invoke(args: JsonNode): String {
    val dest = ToolArgs.required(args, "path")
    return agent.open(dest, ToolArgs.text(args, "intent"))
  }
}
