package com.altatix.testpilot.agent.explorer

import com.altatix.ai.session.ToolArgs
import com.altatix.automator.web.WebStep
import tools.jackson.databind.JsonNode

/** Selects an option by its label in a control found by role and name. */
internal class SelectTool(private val agent: ExplorerAgent) : suspend (JsonNode) -> String {

  override suspend fun invoke(args: JsonNode): String {
    // Only the option goes through agent.fill; role and name go into the step as given.
    val step = WebStep(
      action = "select",
      role = ToolArgs.required(args, "role"),
      name = ToolArgs.required(args, "name"),
      value = agent.fill(ToolArgs.required(args, "option")),
    )
    // Built as a generic "select" step rather than a dedicated agent method.
    return agent.step(step, ToolArgs.text(args, "intent"))
  }
}
