// Stand-in for a language model (a langchain4j ChatModel): it answers only the replies a replies folder holds, nothing of its own.
package com.altatix.ai

import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import tools.jackson.databind.json.JsonMapper
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger

/**
 * Answers each chat with the next reply of [replies] (`<folder>/<purpose>.jsonl`), one reply a line, blank
 * lines skipped. A line is a JSON object:
 * - `{"text": "what the model says"}`: a text answer;
 * - `{"calls": [{"name": "tool", "arguments": {...}}, ...]}`: tool calls with their JSON arguments
 *   (`"text"` and `"thinking"` may come with them).
 *
 * When no reply is left it says so, in a plain sentence.
 */
class StandInChatModel(private val replies: Path) : ChatModel {
    private val next = AtomicInteger()
    private val mapper = JsonMapper.builder().build()

    /** The next reply of the file, whatever was asked. */
    override fun doChat(chatRequest: ChatRequest): ChatResponse {
        val lines = if (Files.exists(replies)) Files.readAllLines(replies).filter { it.isNotBlank() } else emptyList()
        val n = next.getAndIncrement()
        val line = lines.getOrNull(n)
            ?: return ChatResponse.builder().aiMessage(AiMessage.from("The stand-in model has no reply left in $replies.")).build()
        val reply = mapper.readTree(line)
        val calls = reply.path("calls").mapIndexed { i, call ->
            ToolExecutionRequest.builder().id("call-$n-$i").name(call.path("name").asString())
                .arguments(mapper.writeValueAsString(call.path("arguments").takeUnless { it.isMissingNode } ?: mapper.createObjectNode()))
                .build()
        }
        val message = AiMessage.builder()
            .text(reply.path("text").takeIf { it.isString }?.asString())
            .thinking(reply.path("thinking").takeIf { it.isString }?.asString())
            .toolExecutionRequests(calls)
            .build()
        // The response holds only the message: no token usage and no finish reason, which
        // langchain4j's real models such as OpenAiChatModel report with each answer.
        return ChatResponse.builder().aiMessage(message).build()
    }
}
