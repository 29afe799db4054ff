/*
 * Asks the active drafting to skip a named part for a given reason, refusing when there is no
 * drafting or skip returns null.
 */
package com.altatix.testpilot.agent.engineer

import com.altatix.ai.session.SessionRefusal
import com.altatix.ai.session.ToolArgs
import tools.jackson.databind.JsonNode

internal suspend fun EngineerAgent.skipPart(args: JsonNode): String =
    drafting?.skip(ToolArgs.required(args, "name"), ToolArgs.required(args, "why"))
        ?: throw SessionRefusal("skip_part is for drafting the product's use cases only.")
