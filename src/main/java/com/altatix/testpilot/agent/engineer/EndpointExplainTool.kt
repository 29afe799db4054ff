package com.altatix.testpilot.agent.engineer

import com.altatix.ai.session.SessionRefusal
import com.altatix.ai.session.ToolArgs
import com.altatix.testpilot.agent.code.CodeReader
import com.altatix.testpilot.scenario.ApiEndpoint
import tools.jackson.databind.JsonNode

/** Tool that finds an endpoint by id or by method and path and shows the code that handles it. */
internal class EndpointExplainTool(
    private val agent: EngineerAgent
) {
    suspend operator fun invoke(args: JsonNode): String {
        val id = ToolArgs.text(args, "id")
        // Ids look like "E1", "E2", ... and are 1-based positions in the endpoint list.
        // The list holds each method and path once, as the ledger does, so the numbers are list_endpoints' own.
        val indexed = id?.removePrefix("E")?.toIntOrNull()?.let { agent.endpoints.distinctBy { e -> "${e.method} ${e.path}" }.getOrNull(it - 1) }
        // A matching id wins. Method and path are read only when the id is absent, malformed or
        // out of range, and the call is refused if neither finds an endpoint.
        val endpoint: ApiEndpoint = indexed
            ?: agent.ledger.endpoint(ToolArgs.required(args, "method"), ToolArgs.required(args, "path"))
            ?: throw SessionRefusal("No endpoint matches: list_endpoints shows them.")
        // An unreadable file refuses the call instead of returning the location without code.
        val text = agent.read(endpoint.file) ?: throw SessionRefusal("${endpoint.file} cannot be read.")
        return "${endpoint.method} ${endpoint.path} (${endpoint.framework}) is handled at " +
            "${endpoint.file}:${endpoint.line}.\n" +
            CodeReader.around(endpoint.file, text, endpoint.line)
    }
}
