package com.altatix.testpilot.agent.explorer

import com.altatix.ai.session.ToolArgs
import tools.jackson.databind.JsonNode

/** Clicks a control found by role and name; intent is why it is clicked. */
internal class ClickTool(private val agent: ExplorerAgent) : suspend (JsonNode) -> String {

  /**
   * Role and name together locate the control; only the intent may be left out.
   */
  override suspend fun invoke(args: JsonNode): String =
    agent.click(
      ToolArgs.required(args, "role"),
      ToolArgs.required(args, "name"),
      ToolArgs.text(args, "intent"),
    )
}
