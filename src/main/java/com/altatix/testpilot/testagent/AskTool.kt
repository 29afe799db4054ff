/*
 * Adds a question entry, with any options given, to the chat and tells the caller the question was
 * asked.
 */
package com.altatix.testpilot.testagent

import com.altatix.ai.session.ToolArgs
import com.altatix.client.response.TestChatEntry
import com.altatix.client.response.TestChatQuestion

import tools.jackson.databind.JsonNode

/** Ask the developer a question, with optional options. */
internal suspend fun askTool(
    tools: TestAgentChats.Tools,
    chats: TestAgentChats,
    args: JsonNode,
): String {
    val question = ToolArgs.required(args, "question")
    // The entry takes its timestamp from chats.now(), not from the caller.
    tools.chat.add(TestChatEntry(
        0, kind = "question", question = TestChatQuestion(question, ToolArgs.list(args, "options")),
        at = chats.now(),
    ))
    return "Asked: $question"
}
