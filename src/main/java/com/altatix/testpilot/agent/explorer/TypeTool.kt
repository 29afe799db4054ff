package com.altatix.testpilot.agent.explorer

import com.altatix.ai.session.ToolArgs
import tools.jackson.databind.JsonNode

/** Types text into a field found by role and name; missing text counts as empty. */
internal class TypeTool(private val agent: ExplorerAgent) : suspend (JsonNode) -> String {

  /**
   * Role and name are required to find the field, while intent may be absent.
   */
  override suspend fun invoke(args: JsonNode): String =
    agent.type(
      ToolArgs.required(args, "role"),
      ToolArgs.required(args, "name"),
      ToolArgs.text(args, "text").orEmpty(),
      ToolArgs.text(args, "intent"),
    )
}
