/*
 * Checks SessionLoop against a chat model that answers each request with the next line of a JSONL
 * replies file, while a wrapper records every ChatRequest the loop sends. The first test traces a
 * refused tool call, then a successful one, then a done call. The second feeds endless tool calls
 * so that the session budget ends the run. Both tests share the greet tool, which throws
 * SessionRefusal for one name so the refusal path shows up in the history of the third request.
 */
package com.altatix.testpilot.ai

import com.altatix.ai.AiModels
import com.altatix.ai.StandInChatModel
import com.altatix.ai.session.SessionBudget
import com.altatix.ai.session.SessionLoop
import com.altatix.ai.session.SessionRefusal
import com.altatix.ai.session.SessionTool
import com.altatix.ai.session.ToolArgs
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class SessionLoopTest {
    /** The stand-in on a replies folder, with every request it was asked kept. */
    private fun models(replies: List<String>, asked: MutableList<ChatRequest>): AiModels {
        // Each call makes a fresh temp folder, so tests never share reply files. The file name
        // matches the purpose string that the tests pass to SessionLoop.
        val folder = Files.createTempDirectory("replies")
        Files.write(folder.resolve("test-generate.jsonl"), replies)
        val standIn = AiModels.standIn(folder)
        val model = StandInChatModel(folder.resolve("test-generate.jsonl"))
        val recording = object : ChatModel {
            // The request is appended only after the delegate has answered, so asked holds, in
            // order, only the requests that got a reply.
            override fun doChat(chatRequest: ChatRequest): ChatResponse = model.doChat(chatRequest).also { asked += chatRequest }
        }
        // Keeps the settings from AiModels.standIn but returns the recording model whatever the
        // two arguments are, so every chat the loop makes passes through the recorder.
        return AiModels(standIn.settings, { _, _ -> recording })
    }

    private val greet = SessionTool("greet", "Greets a name.") { args ->
        val name = ToolArgs.required(args, "name")
        if (name == "nobody") throw SessionRefusal("Nobody cannot be greeted.")
        "Hello, $name."
    }

    @Test
    fun `a refused call goes back to the model as the tool's result and done ends the session`() = runBlocking {
        val asked = mutableListOf<ChatRequest>()
        val models = models(
            listOf(
                """{"calls": [{"name": "greet", "arguments": {"name": "nobody"}}]}""",
                """{"calls": [{"name": "greet", "arguments": {"name": "Ada"}}]}""",
                """{"calls": [{"name": "done", "arguments": {"summary": "Greeted Ada."}}]}""",
            ),
            asked,
        )
        val end = SessionLoop(models, "test-generate", "Greet people.", listOf(greet), budget = SessionBudget(10, 10, 60_000L))
            .run("Greet someone.")
        assertEquals("done", end.reason)
        assertEquals("Greeted Ada.", end.summary)
        // asked[2] is the third request, sent after two greet rounds, so its history carries both
        // tool results in order: the refusal message first, then the greeting.
        val results = asked[2].messages().filterIsInstance<ToolExecutionResultMessage>().map { it.text() }
        assertEquals(listOf("Nobody cannot be greeted.", "Hello, Ada."), results)
    }

    @Test
    fun `replies that never stop calling tools end the session by its budget`() = runBlocking {
        val asked = mutableListOf<ChatRequest>()
        val models = models(List(20) { """{"calls": [{"name": "greet", "arguments": {"name": "Ada"}}]}""" }, asked)
        // Twenty replies outnumber the budget's first value of 3. The test expects the run to stop
        // for "rounds" after exactly three requests, with one greet call per round, so calls is
        // also 3.
        val end = SessionLoop(models, "test-generate", "Greet people.", listOf(greet), budget = SessionBudget(3, 50, 60_000L))
            .run("Greet someone.")
        assertEquals("rounds", end.reason)
        assertEquals(3, asked.size)
        assertEquals(3, end.calls)
    }
}
