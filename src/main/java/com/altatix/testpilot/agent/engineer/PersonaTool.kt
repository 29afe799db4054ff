/*
 * Records a persona in the agent's ledger from a tool call, but only when it cites evidence.
 */
package com.altatix.testpilot.agent.engineer

import com.altatix.ai.session.SessionRefusal
import com.altatix.ai.session.ToolArgs
import com.altatix.automator.scan.Persona
import tools.jackson.databind.JsonNode

internal suspend fun EngineerAgent.persona(args: JsonNode): String {
    val evidence = ToolArgs.list(args, "evidence")
    // An empty evidence list is refused before the ledger is touched, so no persona is kept
    // without it.
    if (evidence.isEmpty()) throw SessionRefusal(
        "A persona needs evidence from the code or the documents: file:line.",
    )
    ledger.persona(
        Persona(
            name = ToolArgs.required(args, "name"),
            role = ToolArgs.text(args, "role"),
            goals = ToolArgs.list(args, "goals"),
            evidence = evidence,
            blocked = ToolArgs.text(args, "blocked"),
        ),
    )
    return "Kept the persona ${ToolArgs.text(args, "name")}."
}
