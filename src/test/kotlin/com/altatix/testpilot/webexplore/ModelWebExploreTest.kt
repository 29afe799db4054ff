package com.altatix.testpilot.webexplore

import com.altatix.ai.AiModels
import com.altatix.ai.AiSettings
import com.altatix.ai.StandInChatModel
import com.altatix.client.request.TestSetupRequest
import com.altatix.client.request.TestTargetRequest
import com.altatix.testpilot.agent.engineer.EngineerAgent
import com.altatix.testpilot.agent.explorer.ExplorerAgent
import com.altatix.testpilot.example.Example
import com.sun.net.httpserver.HttpServer
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** Job 13 with a model: the QA explorer and the engineer explore a one-screen app of clients, on the stand-in model. */
class ModelWebExploreTest {
    /**
     * Folder whose files the engineer's code tools read; the first test writes clients.html here.
     */
    private val app = Files.createTempDirectory("testpilot-app")
    private val data = Files.createTempDirectory("testpilot-data")
    private val replies = Files.createTempDirectory("testpilot-replies")
    /**
     * Names posted to the server. It is appended on the server's thread and read on the test's,
     * hence a copy-on-write list. It stays empty unless a form really was submitted.
     */
    private val clients = CopyOnWriteArrayList<String>()
    /**
     * Port 0 lets the system pick a free port, and a backlog of 0 takes the system default. The
     * "/" context matches every path, so /api is answered with the same page.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            if (exchange.requestMethod == "POST") {
                val form = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                // Everything after the first "name=" is decoded and kept. For example, the body
                // "name=Ada+1&kind=Company" is stored as "Ada 1&kind=Company".
                clients += URLDecoder.decode(form.substringAfter("name="), Charsets.UTF_8)
                exchange.responseHeaders.add("Location", "/")
                // A 303 sends the browser back to GET the list; -1 means the response has no body.
                exchange.sendResponseHeaders(303, -1)
                exchange.close()
                return@createContext
            }
            // The labels give the textbox and the select their accessible names "Name" and "Kind",
            // and the button is "Save". The explorer's replies address exactly these by role and
            // name.
            val body = ("<html><head><title>Clients</title></head><body><h1>Clients</h1>" +
                "<ul>${clients.joinToString("") { "<li>$it</li>" }}</ul>" +
                "<form method=\"post\" action=\"/\"><label>Name <input name=\"name\"></label>" +
                "<label>Kind <select name=\"kind\"><option>Person</option><option>Company</option></select></label><button type=\"submit\">Save</button></form>" +
                "</body></html>").toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/html")
            // The length sent is the byte count of the UTF-8 body, so it matches what is written
            // next.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        // The server starts while the test instance is being built, and close() stops it after
        // each test.
        start()
    }
    /**
     * Built from the port actually bound, since port 0 was asked for.
     */
    private val origin = "http://127.0.0.1:${server.address.port}"

    /** What the stand-in model was asked, by every agent. */
    private val asked = CopyOnWriteArrayList<ChatRequest>()

    /**
     * The stand-in model, one per purpose as [AiModels.standIn] keeps them, noting each request in [asked]: the tools'
     * results are seen only in what the agents send the model, so the example is given this model in place of the settings'.
     */
    private val models = ConcurrentHashMap<String, ChatModel>().let { standIns ->
        AiModels(AiSettings(true, "stand-in", null, null), { purpose, _ ->
            standIns.computeIfAbsent(purpose) {
                val standIn = StandInChatModel(replies.resolve("$it.jsonl"))
                object : ChatModel {
                    // Each request carries the earlier tool results as ToolExecutionResultMessage.
                    // Recording it here is how the assertions reach the tools' answers.
                    override fun doChat(chatRequest: ChatRequest): ChatResponse = standIn.doChat(chatRequest.also { asked += it })
                }
            }
        })
    }
    private val example = Example(data, app, models = models)

    @AfterTest
    fun close() {
        example.close()
        // stop(0) stops the server without waiting for open exchanges.
        server.stop(0)
    }

    /** Writes the stand-in model's replies for [purpose], one a line. */
    private fun replies(purpose: String, vararg lines: String) {
        Files.write(replies.resolve("$purpose.jsonl"), lines.toList())
    }

    /** Starts an explore through the example's explores and waits for its end. */
    private fun explore() = runBlocking {
        val project = example.project().id
        // Both targets point at this server; the API target's origin is the page's origin plus
        // /api.
        example.host.setup.save(project, TestSetupRequest(targets = listOf(TestTargetRequest(kind = "web", origin = origin), TestTargetRequest(kind = "api", origin = "$origin/api"))))
        val started = example.explores.start(project)
        // When no job is kept for the project, join is skipped and the explore is read as it
        // stands.
        example.explores.jobs[project]?.join()
        example.explores.get(project, started.id)
    }

    @Test
    fun `the read-only explorer walks a use case to its commit, asks the engineer, who reads the API, and the explore keeps it with the screens`() {
        Files.writeString(app.resolve("clients.html"), "<h1>Clients</h1>\n<form method=\"post\" action=\"/\">\n<input name=\"name\">\n</form>\n")
        // Replies are used strictly in order across all engineer calls. In the session loop a
        // reply with only text and no calls ends its session at once.
        replies(
            EngineerAgent.PURPOSE,
            """{"text": "Nothing to draft before the walk."}""",
            """{"text": "No personas."}""",
            """{"calls": [{"name": "read_code", "arguments": {"file": "clients.html"}}]}""",
            """{"calls": [{"name": "api_get", "arguments": {"path": "/"}}]}""",
            """{"calls": [{"name": "done", "arguments": {"summary": "The form at clients.html:2 posts the name to /."}}]}""",
        )
        // The explorer opens /, fills and selects, tries Save, records the use case as
        // reached-to-commit, asks the engineer, then ends.
        replies(
            ExplorerAgent.PURPOSE,
            """{"calls": [{"name": "open", "arguments": {"path": "/"}}]}""",
            """{"calls": [{"name": "begin_use_case", "arguments": {"title": "Add a client"}}]}""",
            """{"calls": [{"name": "type", "arguments": {"role": "textbox", "name": "Name", "text": "Ada {run}"}}]}""",
            """{"calls": [{"name": "select", "arguments": {"role": "combobox", "name": "Kind", "option": "Company"}}]}""",
            """{"calls": [{"name": "commit", "arguments": {"role": "button", "name": "Save"}}]}""",
            """{"calls": [{"name": "note_use_case", "arguments": {"observed": "The form is filled; Save was refused.", "state": "reached-to-commit", "why": "The scan is read-only."}}]}""",
            """{"calls": [{"name": "ask_engineer", "arguments": {"question": "Where is a client saved?"}}]}""",
            """{"calls": [{"name": "done", "arguments": {"summary": "Walked adding a client up to Save."}}]}""",
        )
        val scan = explore()
        assertEquals("done", scan.state, scan.toString())
        // An empty list proves the commit never posted the form to the server.
        assertTrue(clients.isEmpty(), clients.toString())
        // Every request resends the whole history, so one result appears many times. any() below
        // is unaffected by the duplicates.
        val results = asked.flatMap { it.messages() }.filterIsInstance<ToolExecutionResultMessage>()
        assertTrue(results.any { it.toolName() == "select" && !it.text().startsWith("FAILED") }, results.toString())
        assertTrue(results.any { it.toolName() == "commit" && "read-only" in it.text() }, results.toString())
        assertTrue(results.any { it.toolName() == "ask_engineer" && "clients.html:2" in it.text() }, results.toString())
        // The api_get of "/" reaches this server's page, which always answers 200.
        assertTrue(results.any { it.toolName() == "api_get" && "answered 200" in it.text() }, results.toString())
        assertEquals(listOf("Add a client" to "reached-to-commit"), scan.coverage?.useCases?.map { it.title to it.state }, scan.coverage.toString())
        assertTrue("/" in scan.screens.map { it.path }, scan.screens.toString())
    }

    @Test
    fun `replies that end at once still end the explore with what the crawl found`() {
        val scan = explore()
        assertEquals("done", scan.state, scan.toString())
        assertTrue("/" in scan.screens.map { it.path }, scan.screens.toString())
    }
}
