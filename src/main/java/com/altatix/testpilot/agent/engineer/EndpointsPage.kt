package com.altatix.testpilot.agent.engineer

import com.altatix.ai.session.ToolArgs
import tools.jackson.databind.JsonNode

/** Returns the requested page of endpoints, the first one by default. */
internal fun EngineerAgent.endpointsPage(args: JsonNode): String = endpoints(ToolArgs.int(args, "page") ?: 1)
