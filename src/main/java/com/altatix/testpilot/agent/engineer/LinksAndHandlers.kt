package com.altatix.testpilot.agent.engineer

import com.altatix.ai.session.ToolArgs
import tools.jackson.databind.JsonNode

/** Lists the outline nodes of a file and its imports that lead somewhere or open something. */
internal suspend fun EngineerAgent.linksAndHandlers(args: JsonNode): String {
    val file = ToolArgs.required(args, "file")
    // A node counts if it leads somewhere or opens something; with no outlines the reply reports
    // zero.
    val nodes =
        (outlines?.around(file)?.nodes ?: emptyList())
            .filter { it.leadsTo != null || it.opens != null }
    return "${nodes.size} links and handlers in $file and what it imports.\n" +
        nodes.joinToString("\n") { "- ${it.said()}" }
}
