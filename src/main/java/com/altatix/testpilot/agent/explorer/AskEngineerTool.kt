package com.altatix.testpilot.agent.explorer

import com.altatix.ai.session.ToolArgs
import tools.jackson.databind.JsonNode

/** Asks the engineer a question about the current screen and records the answer. */
internal class AskEngineerTool(private val agent: ExplorerAgent) : suspend (JsonNode) -> String {

  override suspend fun invoke(args: JsonNode): String {
    val question = ToolArgs.required(args, "question")
    // Recorded before asking, so the question stays listed even if the engineer call fails.
    agent.sessionQuestions += question
    val answer = agent.engineer("$question\n(The explorer is on ${agent.here}.)")
    // The ledger keeps the bare question, not the one with the screen appended.
    agent.ledger.asked(question, answer)
    return "The engineer answers:\n$answer"
  }
}
