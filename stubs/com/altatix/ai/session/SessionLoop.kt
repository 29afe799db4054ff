// Replacement for the maker's com.altatix.ai.session.SessionLoop, SessionBudget, SessionEnd, SessionStep and LiveBlock: written from this project's callers.
package com.altatix.ai.session

import com.altatix.ai.AiModels
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.Content
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.TextContent
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper
import kotlin.coroutines.cancellation.CancellationException

/**
 * What one session may spend: model [rounds], tool [calls] and [timeoutMs] of time; the last
 * [wholeResults] tool results are kept whole, older ones are shortened.
 */
class SessionBudget(val rounds: Int, val calls: Int, val timeoutMs: Long) {
    /** How many of the latest tool results are kept whole. */
    val wholeResults: Int = 8
}

/**
 * How a session ended: [reason] is `done`, `turn`, `said`, `model`, `guard`, or a budget's (`rounds`,
 * `calls`, `time`); [summary] says what it did or why it stopped.
 */
data class SessionEnd(val reason: String, val summary: String?, val turns: Int, val calls: Int)

/** Progress of a session: `tool` (text: the call), `result` (detail: the answer), `said`, `thinking`. */
data class SessionStep(val kind: String, val text: String, val tool: String? = null, val detail: String? = null)

/** A block of the current state shown to the model on every turn, in place of its older copies; [n] is its place. */
data class LiveBlock(val title: String, val text: String, val n: Int)

/**
 * A model session with tools: the model is asked turn by turn, its tool calls are run and their answers
 * given back, until it calls `done`, ends its turn, says something with no tool call, fails, or the
 * [budget] runs out. The loop, not the model, guarantees the end.
 *
 * [skills] are listed in the system message (read with `read_skill`); [saved] offers `read_saved`;
 * [housekeeping] shortens older results (the models themselves when null); [emit] hears the progress;
 * [parallelForTwo] makes the session's context from its scope and its summarize function.
 */
class SessionLoop(
    private val models: AiModels,
    private val purpose: String,
    private val system: String,
    private val tools: List<SessionTool>,
    private val skills: List<SessionSkill> = emptyList(),
    private val budget: SessionBudget,
    private val now: () -> Long = System::currentTimeMillis,
    private val housekeeping: AiModels? = null,
    private val saved: SavedResults? = null,
    private val emit: (suspend (SessionStep) -> Unit)? = null,
    private val parallelForTwo: ((CoroutineScope, suspend (String) -> String) -> SessionContext)? = null,
) {
    private val mapper = JsonMapper.builder().build()

    /**
     * Runs the session from the opening text [user] (with [contents]). Each turn calls [guard] (its
     * exceptions go out of run; a text ends the session with `guard`) and shows [live]'s blocks. Skills
     * named in [waitFor] are shown whole from the start. When the model calls `done`, a text from
     * [finished] is refused back to it and the session goes on.
     */
    suspend fun run(
        user: String,
        live: suspend () -> List<LiveBlock> = { emptyList() },
        waitFor: Set<String> = emptySet(),
        finished: suspend () -> String? = { null },
        guard: suspend () -> String? = { null },
        contents: List<Content> = emptyList(),
    ): SessionEnd = coroutineScope {
        val scope = CoroutineScope(coroutineContext + SupervisorJob(coroutineContext[kotlinx.coroutines.Job]))
        try {
            Session(scope, user, live, waitFor, finished, guard, contents).run()
        } finally {
            scope.cancel()
        }
    }

    private inner class Session(
        scope: CoroutineScope,
        private val user: String,
        private val live: suspend () -> List<LiveBlock>,
        private val waitFor: Set<String>,
        private val finished: suspend () -> String?,
        private val guard: suspend () -> String?,
        private val contents: List<Content>,
    ) {
        private val started = now()
        private var turns = 0
        private var calls = 0
        private val history = mutableListOf<ChatMessage>()
        private val results = mutableListOf<Int>()
        private val summarize: suspend (String) -> String = { text ->
            (housekeeping ?: models).chat(
                SUMMARY,
                ChatRequest.builder().messages(
                    SystemMessage.from("Shorten this tool result to a few lines. Keep ids, paths, names, numbers and errors."),
                    UserMessage.from(text),
                ).build(),
            ).aiMessage().text()?.takeIf { it.isNotBlank() } ?: text.take(600)
        }
        private val context = parallelForTwo?.invoke(scope, summarize) ?: SessionWindow(scope, budget.wholeResults, summarize)
        private val builtIn = listOfNotNull(
            SessionTool(
                "done", "End the session when the task is done, with a summary of what was done and found.",
                JsonObjectSchema.builder().addStringProperty("summary", "What was done and found.").required("summary").build(),
            ) { "" },
            saved?.let { saved ->
                SessionTool(
                    "read_saved", "Read a page of a result saved whole (the name it was saved as).",
                    JsonObjectSchema.builder().addStringProperty("file", "The name it was saved as.")
                        .addIntegerProperty("page", "The page, from 1.").required("file").build(),
                    readOnly = true, parallel = true,
                ) { args -> saved.read(ToolArgs.required(args, "file"), ToolArgs.int(args, "page") ?: 1) }
            },
            skills.takeIf { it.isNotEmpty() }?.let { skills ->
                SessionTool(
                    "read_skill", "Read a skill of the list in your instructions, by its id.",
                    JsonObjectSchema.builder().addStringProperty("id", "The skill's id.").required("id").build(),
                    readOnly = true, parallel = true,
                ) { args ->
                    val id = ToolArgs.required(args, "id")
                    skills.firstOrNull { it.id == id }?.text ?: throw SessionRefusal("No skill $id: ${skills.joinToString { it.id }}.")
                }
            },
        )
        private val all = (tools + builtIn).associateBy { it.name }
        private val specs = all.values.map { tool ->
            ToolSpecification.builder().name(tool.name).description(tool.description)
                .parameters(tool.parameters ?: JsonObjectSchema.builder().build()).build()
        }

        private fun systemText() = buildString {
            append(system)
            if (skills.isNotEmpty()) {
                append("\n\nSkills (read one with read_skill when it fits what you do):\n")
                skills.forEach { append("- ${it.id}: ${it.description}\n") }
                skills.filter { it.id in waitFor }.forEach { append("\nSkill ${it.id}:\n${it.text}\n") }
            }
        }

        private fun end(reason: String, summary: String?) = SessionEnd(reason, summary, turns, calls)

        suspend fun run(): SessionEnd {
            val opening = UserMessage.from(listOf<Content>(TextContent.from(user)) + contents)
            while (true) {
                guard()?.let { return end("guard", it) }
                if (turns >= budget.rounds) return end("rounds", "The session used its ${budget.rounds} rounds.")
                val left = budget.timeoutMs - (now() - started)
                if (left <= 0) return end("time", "The session ran out of time.")
                val blocks = live().sortedBy { it.n }
                val shown = context.shown(results.map { (history[it] as ToolExecutionResultMessage).text() })
                val messages = mutableListOf<ChatMessage>(SystemMessage.from(systemText()), opening)
                history.forEachIndexed { i, message ->
                    val r = results.indexOf(i)
                    messages += if (r < 0) message else (message as ToolExecutionResultMessage).let {
                        ToolExecutionResultMessage.from(it.id(), it.toolName(), shown[r])
                    }
                }
                if (blocks.isNotEmpty()) messages += UserMessage.from(blocks.joinToString("\n\n") { "## ${it.title}\n${it.text}" })
                turns++
                val answer = try {
                    withTimeoutOrNull(left) {
                        models.chat(purpose, ChatRequest.builder().messages(messages).toolSpecifications(specs).build()).aiMessage()
                    } ?: return end("time", "The session ran out of time.")
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    return end("model", "The model failed: ${e.message ?: e.javaClass.simpleName}")
                }
                answer.thinking()?.takeIf { it.isNotBlank() }?.let { emit?.invoke(SessionStep("thinking", it)) }
                answer.text()?.takeIf { it.isNotBlank() }?.let { emit?.invoke(SessionStep("said", it)) }
                if (!answer.hasToolExecutionRequests()) return end("said", answer.text())
                history += answer
                var ending: SessionEnd? = null
                val requests = answer.toolExecutionRequests()
                var i = 0
                while (i < requests.size) {
                    // Consecutive parallel tools run together; the rest one by one.
                    val group = if (all[requests[i].name()]?.parallel == true)
                        requests.drop(i).takeWhile { all[it.name()]?.parallel == true } else listOf(requests[i])
                    if (calls + group.size > budget.calls) return end("calls", "The session used its ${budget.calls} tool calls.")
                    calls += group.size
                    i += group.size
                    val answers = coroutineScope { group.map { request -> async { call(request) } }.awaitAll() }
                    group.zip(answers).forEach { (request, result) ->
                        results += history.size
                        history += ToolExecutionResultMessage.from(request, result.first)
                        if (ending == null) ending = result.second
                    }
                    if (ending != null) return ending!!
                }
            }
        }

        /** Runs one call: its answer, and the session's end when the call ends it. */
        private suspend fun call(request: ToolExecutionRequest): Pair<String, SessionEnd?> {
            val name = request.name()
            emit?.invoke(SessionStep("tool", "$name ${request.arguments() ?: "{}"}", name))
            val tool = all[name]
            var ended: SessionEnd? = null
            var outcome = "done"
            val text = try {
                val args: JsonNode = mapper.readTree(request.arguments()?.ifBlank { null } ?: "{}")
                when {
                    tool == null -> throw SessionRefusal("No tool $name: use one of ${all.keys.joinToString()}.")
                    tool in builtIn && name == "done" -> {
                        val refusal = finished()
                        if (refusal != null) throw SessionRefusal(refusal)
                        val summary = ToolArgs.text(args, "summary")
                        ended = end("done", summary)
                        "Done."
                    }
                    else -> tool.run(args).also { if (tool.endsTurn) ended = end("turn", it) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: SessionRefusal) {
                outcome = "refused"
                e.message ?: "Refused."
            } catch (e: Exception) {
                outcome = "failed"
                "Failed: ${e.message ?: e.javaClass.simpleName}"
            }
            emit?.invoke(SessionStep("result", outcome, name, text))
            return text to ended
        }
    }

    private companion object {
        /** The purpose older results are shortened under. */
        const val SUMMARY = "session-summary"
    }
}
