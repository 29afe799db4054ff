package com.altatix.testpilot.agent.engineer

import com.altatix.ai.session.ToolArgs
import tools.jackson.databind.JsonNode

/** Lists the places that [find] returns for the query, one per line. */
internal suspend fun searchPlaces(args: JsonNode, find: suspend (String) -> List<String>): String {
    val hits = find(ToolArgs.required(args, "query"))
    return buildString {
        // The count comes first, so an empty result still reads "Found 0 places."
        append("Found ").append(hits.size).appendLine(" places.")
        hits.joinTo(this, "\n")
    }
}
