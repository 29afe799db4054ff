/*
 * Records in the ledger a note on what one method and path answer, then replies naming that method
 * and path.
 */
package com.altatix.testpilot.agent.engineer

import com.altatix.ai.session.ToolArgs
import tools.jackson.databind.JsonNode

internal suspend fun EngineerAgent.describeAnswer(args: JsonNode): String {
    ledger.describe(
        ToolArgs.required(args, "method"),
        ToolArgs.required(args, "path"),
        ToolArgs.required(args, "note"),
    )
    return "Noted what ${ToolArgs.text(args, "method")} ${ToolArgs.text(args, "path")} answers."
}
