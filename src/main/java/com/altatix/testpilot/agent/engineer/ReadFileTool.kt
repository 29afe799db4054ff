/*
 * Returns part of a readable file for a tool call, either around a requested line or as a page of
 * lines.
 */
package com.altatix.testpilot.agent.engineer

import com.altatix.ai.session.SessionRefusal
import com.altatix.ai.session.ToolArgs
import com.altatix.testpilot.agent.code.CodeReader
import tools.jackson.databind.JsonNode

internal suspend fun EngineerAgent.readFile(args: JsonNode): String {
    val file = ToolArgs.required(args, "file")
    val text = read(file)
        ?: throw SessionRefusal(
            "$file cannot be read: give a path from the folder's root, as code_routes or " +
                "list_endpoints show.",
        )
    // Only files that could be read are added to reads.
    reads += file
    val line = ToolArgs.int(args, "line")
    // When around yields nothing, paging from offset follows instead.
    if (line != null) CodeReader.around(file, text, line)?.let { return it }
    val offset = ToolArgs.int(args, "offset") ?: 1
    val limit = ToolArgs.int(args, "limit") ?: CodeReader.PAGE
    return CodeReader.lines(file, text, offset, limit)
}
