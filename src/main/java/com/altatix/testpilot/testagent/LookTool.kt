package com.altatix.testpilot.testagent

import com.altatix.ai.session.SessionRefusal
import com.altatix.ai.session.ToolArgs

import tools.jackson.databind.JsonNode

/** Look at a page of the app by its path, or at one region of it. */
internal suspend fun lookTool(
    tools: TestAgentChats.Tools,
    chats: TestAgentChats,
    args: JsonNode,
): String {
    val path = ToolArgs.required(args, "path").trim()
    // Only a path from / is accepted. A full address, even the app's origin, is refused.
    if (!path.startsWith("/")) {
        throw SessionRefusal(
            "Give a path from /, not an address: the app is at ${tools.state.origin}.",
        )
    }
    val region = ToolArgs.text(args, "region")?.trim()?.ifEmpty { null }
    // The page number defaults to 1 when none is given.
    val overview = chats.looks.look(tools.state.id, tools.state.origin, path, chats.access(tools.owner.id, tools.state.origin), region, ToolArgs.int(args, "page") ?: 1)
        ?: "Nothing could be read at $path."
    // Only the whole-page reading (no region) is kept for the path.
    if (region == null) tools.chat.pages[path] = overview
    return overview
}
