/*
 * Passes a tool call's JSON arguments unchanged to the agent's confirm.
 */
package com.altatix.testpilot.agent.engineer

import tools.jackson.databind.JsonNode

internal suspend fun EngineerAgent.confirmTool(args: JsonNode): String = confirm(args)
