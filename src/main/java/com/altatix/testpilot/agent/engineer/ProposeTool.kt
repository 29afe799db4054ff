/*
 * Passes a tool call's JSON arguments unchanged to the agent's propose.
 */
package com.altatix.testpilot.agent.engineer

import tools.jackson.databind.JsonNode

internal suspend fun EngineerAgent.proposeTool(args: JsonNode): String = propose(args)
