/*
 * Runs test-agent chats on the Example against a small local web app, with a chat model that
 * answers from a replies file in turn. The chats helper writes those replies before a chat starts,
 * the model wrapper records every request in seen, and idle and afterJob wait for the agent's job
 * to end before the next call. Each test walks a chat through starting, planning, confirming,
 * running, rerunning, fixing, stopping or closing, and checks the entries and results the chat
 * shows.
 */
package com.altatix.testpilot.testagent

import com.altatix.ai.AiModels
import com.altatix.ai.AiSettings
import com.altatix.ai.StandInChatModel
import com.altatix.client.request.TestChatConfirmRequest
import com.altatix.client.request.TestChatStartRequest
import com.altatix.client.request.TestChatWatchRequest
import com.altatix.client.request.TestSetupRequest
import com.altatix.client.request.TestTargetRequest
import com.altatix.client.response.TestChatResponse
import com.altatix.client.response.TestChatWatch
import com.altatix.testpilot.TestPilotException
import com.altatix.testpilot.example.Example
import com.sun.net.httpserver.HttpServer
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import tools.jackson.databind.json.JsonMapper
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class TestAgentChatsTest {
    private val folder: Path = Files.createTempDirectory("test-agent")
    private val json = JsonMapper.builder().build()
    /**
     * Copy-on-write because the agent calls the model from its own threads while the test reads
     * the list.
     */
    private val seen = CopyOnWriteArrayList<ChatRequest>()
    /**
     * Volatile because server threads read the heading while the first test changes it.
     */
    @Volatile private var heading = "Clients"
    /**
     * A page load in a browser runs the page's fetch and adds one here; the first test expects 0
     * after a look.
     */
    private val posts = AtomicInteger()
    private val app = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // A cached pool lets another request be served while /slow sleeps.
        executor = Executors.newCachedThreadPool()
        createContext("/") { exchange ->
            if (exchange.requestURI.path == "/slow") Thread.sleep(2_000)
            if (exchange.requestMethod == "POST") posts.incrementAndGet()
            // The page writes on load, as a dashboard pinging its API does.
            val page = "<html><head><title>Clients</title></head><body><h1>$heading</h1><button>Add a client</button>" +
                "<script>fetch('/api/ping', { method: 'POST' })</script></body></html>"
            val body = page.toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/html")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private val origin = "http://127.0.0.1:${app.address.port}"

    /**
     * The step titles match the spec's test.step names, so the run's step results can be read back
     * by title.
     */
    private val plan = mapOf(
        "title" to "the home page lists clients",
        "steps" to listOf(
            mapOf("title" to "Open the home page"),
            mapOf("title" to "Check: the heading shows", "expect" to "the heading Clients", "source" to "the page"),
        ),
    )

    /**
     * A relative goto, a role locator and a step per plan step; it passes while the heading reads
     * Clients and fails once it changes.
     */
    private val spec = """
        import { test, expect } from '@playwright/test';

        test('the home page lists clients', async ({ page }) => {
          await test.step('Open the home page', async () => {
            await page.goto('/');
          });
          await test.step('Check: the heading shows', async () => {
            await expect(page.getByRole('heading', { name: 'Clients' })).toBeVisible();
          });
        });
    """.trimIndent()

    /**
     * The example on the stand-in model, every request it was sent kept in [seen]: a refused spec shows only in what
     * the agent sends the model, so the example is given this model in place of the settings'.
     */
    private val example = StandInChatModel(folder.resolve("test-agent.jsonl")).let { standIn ->
        val recording = object : ChatModel {
            // The request is added only after the model has answered it.
            override fun doChat(request: ChatRequest): ChatResponse = standIn.chat(request).also { seen += request }
        }
        // The models factory ignores both its arguments and always returns the recording model.
        Example(folder.resolve("data"), Files.createDirectories(folder.resolve("app")), models = AiModels(AiSettings(true, "stand-in", null, null), { _, _ -> recording }))
    }

    /** The example's project, with the app as its web target. */
    private val project = runBlocking {
        // Saves the local app as the project's only web target.
        example.project().id.also { example.host.setup.save(it, TestSetupRequest(targets = listOf(TestTargetRequest(kind = "web", origin = origin)))) }
    }

    /** The example's chats, the stand-in answering [replies] in turn. */
    private fun chats(vararg replies: Any): TestAgentChats {
        // Overwrites the replies file with one JSON line per reply; the chats object is the same
        // on every call, so only the file changes.
        Files.write(folder.resolve("test-agent.jsonl"), replies.map { json.writeValueAsString(it) })
        return example.chats
    }

    /**
     * A reply asking the agent to call one named tool with these arguments.
     */
    private fun call(name: String, arguments: Any = emptyMap<String, Any>()) = mapOf("calls" to listOf(mapOf("name" to name, "arguments" to arguments)))

    /** The chat once the agent is not working and [done] holds: a turn may not have begun when this is called. */
    private suspend fun TestAgentChats.idle(id: String, done: (TestChatResponse) -> Boolean = { true }): TestChatResponse =
        withTimeout(120_000) { watch(id).first { !it.busy && done(it) } }

    /** [action] once the agent's job has ended: the chat shows it idle just before the job ends. */
    private suspend fun <T> afterJob(action: suspend () -> T): T {
        // Retries only on 409, up to 50 times 100 ms apart; the last try is outside the loop so
        // its error reaches the test.
        repeat(50) {
            try {
                return action()
            } catch (e: TestPilotException) {
                if (e.status != 409) throw e
                delay(100)
            }
        }
        return action()
    }

    @AfterTest
    fun end() {
        // The example is closed before the app server stops.
        example.close()
        app.stop(0)
    }

    @Test
    fun `the agent looks, plans, and after confirm writes a spec that runs in Chromium and passes, then reruns, is fixed and closes`() = runBlocking {
        // Replies are used in order: look, plan and text end the first turn; spec, run and the
        // passed report follow the confirm; the bug report answers the fix. The rerun is expected
        // to use none.
        val chats = chats(
            call("look", mapOf("path" to "/")), call("propose_plan", plan), mapOf("text" to "Here is the plan."),
            call("write_spec", mapOf("code" to spec)), call("run_spec"),
            call("report", mapOf("verdict" to "passed", "summary" to "The heading shows.")),
            call("report", mapOf("verdict" to "bug", "summary" to "The heading is gone.")),
        )
        val id = chats.start(project, TestChatStartRequest("Check that the home page lists clients")).id
        val planned = chats.idle(id) { it.plan != null }
        assertEquals("planned", planned.phase)
        // The look's output must name the Clients heading.
        assertTrue(planned.entries.single { it.tool == "look" }.output!!.contains("heading \"Clients\""), planned.entries.toString())
        assertEquals(0, posts.get(), "a look only reads")

        afterJob { chats.confirm(id, TestChatConfirmRequest(planned.plan!!)) }
        val ran = chats.idle(id) { state -> state.entries.any { it.kind == "verdict" } }
        val run = ran.entries.last { it.kind == "run" }.runResult!!
        assertEquals("passed", run.state, run.toString())
        assertEquals(listOf("Open the home page" to "passed", "Check: the heading shows" to "passed"), run.steps.map { it.title to it.state })
        // The spec, its run and the verdict come in that order among the entries.
        assertEquals(listOf("spec", "run", "verdict"), ran.entries.map { it.kind }.filter { it in setOf("spec", "run", "verdict") })

        // The pace is kept and get shows it; the kept spec reruns against the app, whose heading is now gone.
        assertEquals(TestChatWatch("app", "fast"), chats.watching(id, TestChatWatchRequest(pace = "fast")).watch)
        assertEquals(TestChatWatch("app", "fast"), chats.get(id).watch)
        // From now on the kept spec's heading check fails.
        heading = "Customers"
        afterJob { chats.rerun(id) }
        val rerun = chats.idle(id) { state -> state.entries.count { it.kind == "run" } == 2 }.entries.filter { it.kind == "run" }.map { it.runResult!!.state }
        assertEquals(listOf("passed", "failed"), rerun)
        afterJob { chats.fix(id) }
        val fixed = chats.idle(id) { it.entries.last().text == "The heading is gone." }
        // The fix adds a person's request and then the agent's report text.
        assertEquals(listOf("Fix the test from its last run.", "The heading is gone."), fixed.entries.takeLast(2).map { it.text })
        chats.close(id)
        // A closed chat is gone: get answers 404.
        assertEquals(404, assertFailsWith<TestPilotException> { chats.get(id) }.status)
    }

    @Test
    fun `a spec breaking the spec rules is refused to the agent as the tool's result`() = runBlocking {
        // A CSS locator for the heading breaks the locators rule.
        val bad = spec.replace("page.getByRole('heading', { name: 'Clients' })", "page.locator('h1')")
        val chats = chats(
            call("propose_plan", plan), mapOf("text" to "Here is the plan."),
            call("write_spec", mapOf("code" to bad)), mapOf("text" to "I will fix it."),
        )
        val id = chats.start(project, TestChatStartRequest("Check the home page")).id
        val plan = chats.idle(id) { it.plan != null }.plan!!
        afterJob { chats.confirm(id, TestChatConfirmRequest(plan)) }
        // The refused spec is never kept, so the chat shows none.
        assertNull(chats.idle(id) { state -> state.entries.any { it.text == "I will fix it." } }.spec)
        // The refusal reaches the agent only as the write_spec tool result in the next model
        // request.
        val result = seen.last().messages().filterIsInstance<ToolExecutionResultMessage>().last()
        assertEquals("write_spec", result.toolName())
        assertTrue(result.text().startsWith("The spec was not kept") && "[locators]" in result.text(), result.text())
    }

    @Test
    fun `a chat stopped while the agent works says so`() = runBlocking {
        // The look at /slow keeps the agent busy for two seconds.
        val chats = chats(call("look", mapOf("path" to "/slow")), mapOf("text" to "Seen."))
        val id = chats.start(project, TestChatStartRequest("Check the slow page")).id
        // Waits until the look entry shows, so the stop lands while the agent is working.
        withTimeout(30_000) { chats.watch(id).first { state -> state.entries.any { it.tool == "look" } } }
        chats.stop(id)
        // Stopping ends the turn with an error entry.
        val stopped = chats.idle(id) { it.entries.last().kind == "error" }
        chats.close(id)
        assertEquals("Stopped.", stopped.entries.last().text)
        assertEquals("error", stopped.entries.last().kind)
    }
}
