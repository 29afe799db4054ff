package com.altatix.testpilot.agent.explorer

import com.altatix.ai.session.ToolArgs
import com.altatix.automator.scan.ScanFinding
import tools.jackson.databind.JsonNode

/** Reports a defect on the current screen and records it as a finding. */
internal class BugTool(private val agent: ExplorerAgent) : suspend (JsonNode) -> String {

  override suspend fun invoke(args: JsonNode): String {
    // The bug is tagged with the screen current at report time, under kind "bug".
    val bug = ToolArgs.required(args, "what")
    // Appended to the session list before the ledger records it.
    agent.sessionBugs += bug
    agent.ledger.finding(ScanFinding(agent.here, bug, kind = "bug"))
    return "Noted a bug on ${agent.here}."
  }
}
