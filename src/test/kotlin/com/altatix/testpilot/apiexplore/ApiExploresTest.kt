package com.altatix.testpilot.apiexplore

import com.altatix.client.request.TestApiExploreRequest
import com.altatix.client.request.TestSetupRequest
import com.altatix.client.request.TestTargetRequest
import com.altatix.client.response.TestApiAuth
import com.altatix.client.response.TestApiExploreResponse
import com.altatix.testpilot.TestPilotException
import com.altatix.testpilot.example.Example
import com.altatix.testpilot.store.SqliteTestPilotStore
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Job 16: the example's API explores, against a small JSON API on 127.0.0.1 and the stand-in model. */
class ApiExploresTest {
    private val app = Files.createTempDirectory("testpilot-app")
    private val data = Files.createTempDirectory("testpilot-data")
    private val replies = Files.createTempDirectory("testpilot-replies")
    /**
     * The environment map points the example's AI at the replies folder, so every turn of the
     * agent reads from the files the tests write.
     */
    private val example = Example(data, app, mapOf("TESTPILOT_AI" to "standin", "TESTPILOT_AI_REPLIES" to replies.toString()))
    private val explores = example.apiExplores

    /** What the API was sent: method, path and the Authorization header. */
    private val seen = CopyOnWriteArrayList<String>()
    /**
     * Names of POSTed items in arrival order; an item's id is its 1-based position in this list.
     */
    private val items = CopyOnWriteArrayList<String>()
    /**
     * Port 0 lets the system pick a free port, and origin reads it back after start.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/items") { exchange ->
            seen += "${exchange.requestMethod} ${exchange.requestURI} ${exchange.requestHeaders.getFirst("Authorization")}"
            val (status, body) = if (exchange.requestMethod == "POST") {
                // The name is pulled out with a regex and !!, so a POST body with no name field
                // makes the handler throw instead of answering.
                val name = Regex("\"name\"\\s*:\\s*\"([^\"]*)\"").find(exchange.requestBody.readAllBytes().decodeToString())!!.groupValues[1]
                items += name
                // The new item names the existing shelf it is on.
                201 to """{"id":"${items.size}","name":"$name","shelfId":"7"}"""
            } else {
                // A GET lists every item with its 1-based id. With no items yet it answers "[]",
                // which is the body the first test expects for call c1.
                200 to items.mapIndexed { i, name -> """{"id":"${i + 1}","name":"$name"}""" }.joinToString(",", "[", "]")
            }
            exchange.responseHeaders.add("Content-Type", "application/json")
            // A length of 0 tells HttpServer to send a chunked body of any size.
            exchange.sendResponseHeaders(status, 0)
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        createContext("/slow") { exchange ->
            Thread.sleep(1_500)
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        start()
    }
    private val origin = "http://127.0.0.1:${server.address.port}"

    @AfterTest
    fun close() {
        // Closes the example before stopping the server, so no explore is left calling a server
        // that has gone.
        example.close()
        server.stop(0)
    }

    /** A project whose API target is the test's server, with a kept token and the API's description in the app folder. */
    private suspend fun project(): String {
        app.resolve("openapi.json").writeText(
            """{"openapi":"3.0.0","paths":{"/items":{"get":{"summary":"List items"},"post":{"summary":"Add an item"}}}}""",
        )
        val project = example.project().id
        // The token secret set here is what the first test expects as the Bearer value in every
        // Authorization header the server logs.
        val api = TestTargetRequest(kind = "api", origin = origin, signIn = "token", secret = "t0k", apiAuth = TestApiAuth(), apiDocs = "openapi.json")
        example.host.setup.save(project, TestSetupRequest(targets = listOf(api)))
        return project
    }

    /** The replies the stand-in model gives, one a turn. */
    private fun replies(vararg lines: String) {
        // The file is named after the agent's PURPOSE so the model for that purpose reads it.
        // Lines are joined with newlines, giving one reply per turn.
        replies.resolve("${ApiExplorerAgent.PURPOSE}.jsonl").writeText(lines.joinToString("\n"))
    }

    /**
     * Builds one call_api reply. A body is first encoded as a JSON string with Json.write, so its
     * quotes survive inside the arguments object.
     */
    private fun call(method: String, path: String, body: String? = null) =
        """{"calls":[{"name":"call_api","arguments":{"method":"$method","path":"$path",""" +
            (body?.let { "\"body\":${com.altatix.client.Json.write(it)}," } ?: "") + """"intent":"try it"}}]}"""

    /**
     * Opens a separate store on the data folder and closes it after the read, so a check sees only
     * what was persisted and not the example's live copy.
     */
    private fun <T> stored(read: (SqliteTestPilotStore) -> T): T = SqliteTestPilotStore.open(data).use(read)

    /**
     * The stream can emit null or unfinished snapshots. first waits for a snapshot with endedAt
     * set, and gives up after 60 s.
     */
    private suspend fun ended(project: String): TestApiExploreResponse =
        withTimeout(60_000) { explores.stream(project).first { it != null && it.endedAt != null }!! }

    @Test
    fun `an explore calls the API signed in, records a use case and is kept with the calls and their bodies`() = runBlocking<Unit> {
        val project = project()
        replies(
            call("GET", "/items"),
            call("POST", "/items", """{"name":"pen {run}"}"""),
            // The shelf the answer names is not the explore's own record, so it may not be deleted.
            call("DELETE", "/items/7"),
            """{"calls":[{"name":"record_use_case","arguments":{"title":"Add an item","calls":["c1","c2"],"verdict":"confirmed"}}]}""",
            """{"calls":[{"name":"done","arguments":{"summary":"Items can be added."}}]}""",
        )
        // writes = true lets the POST through; the other tests keep the default request.
        val started = explores.start(project, TestApiExploreRequest(writes = true))
        val done = ended(project)

        assertEquals("done", done.status)
        assertEquals("Items can be added.", done.summary)
        // The failure message prints the activity and the server log. The DELETE sent third is
        // missing from calls because it was refused.
        assertEquals(listOf("GET /items 200 GET /items", "POST /items 201 POST /items"), done.calls.map { "${it.method} ${it.path} ${it.status} ${it.operation}" }, done.activity.joinToString("\n") + seen)
        // Only two requests reached the server, both carrying the bearer token, which proves the
        // refused DELETE was never sent.
        assertEquals(listOf("GET /items Bearer t0k", "POST /items Bearer t0k"), seen.toList())
        assertEquals(listOf("Add an item" to listOf("c1", "c2")), done.useCases.map { it.title to it.calls })
        // The run token replaced {run} in what was sent, and both bodies are kept.
        val bodies = explores.bodies(project, started.id, "c2")
        // items.single() is the name as the server stored it, so it holds whatever replaced {run}
        // in the body that was sent.
        assertTrue("{run}" !in bodies.requestBody!! && items.single() in bodies.requestBody!!, bodies.requestBody)
        assertEquals("""{"id":"1","name":"${items.single()}","shelfId":"7"}""", bodies.responseBody)
        // The last call_api result belongs to the DELETE, the final call in the script.
        val refused = done.activity.last { it.kind == "result" && it.tool == ApiExplorerAgent.CALL_API }
        assertEquals("refused", refused.text)
        // c1 is the GET sent before any item existed, so its kept response is the empty list.
        assertEquals("[]", explores.bodies(project, started.id, "c1").responseBody)
        // Kept in the store, and read back by a second reader: the example's own reads give the live explore first.
        assertEquals(done.calls, stored { it.apiExplore(started.id)?.calls })
        // Both list and last return the project's single explore.
        assertEquals(listOf(started.id), explores.list(project).map { it.id })
        assertEquals(started.id, explores.last(project)?.id)
    }

    @Test
    fun `a call to another origin is refused to the agent and never sent`() = runBlocking<Unit> {
        val project = project()
        replies(
            call("GET", "http://127.0.0.1:9/items"),
            """{"calls":[{"name":"done","arguments":{"summary":"Nothing."}}]}""",
        )
        explores.start(project, TestApiExploreRequest())
        val done = ended(project)

        assertEquals("done", done.status)
        assertEquals(emptyList(), done.calls)
        assertEquals(emptyList(), seen.toList())
        val result = done.activity.first { it.kind == "result" && it.tool == ApiExplorerAgent.CALL_API }
        assertEquals("failed", result.text)
    }

    @Test
    fun `of two starts of one project at once, the second is refused`() = runBlocking<Unit> {
        val project = project()
        replies("""{"calls":[{"name":"done","arguments":{"summary":"Nothing."}}]}""")
        // Both starts are launched together inside runBlocking, and runCatching keeps each one's
        // exception for the assertions below.
        val starts = List(2) { async { runCatching { explores.start(project, TestApiExploreRequest()) } } }.awaitAll()

        // Exactly one start fails, with TestPilotException status 409, and the explore that ends
        // is the one that started.
        assertEquals(409, (starts.single { it.isFailure }.exceptionOrNull() as TestPilotException).status)
        assertEquals(starts.single { it.isSuccess }.getOrThrow().id, ended(project).id)
    }

    @Test
    fun `a stopped explore is kept as stopped`() = runBlocking<Unit> {
        val project = project()
        replies(call("GET", "/slow"), """{"calls":[{"name":"done","arguments":{"summary":"Too late."}}]}""")
        val started = explores.start(project, TestApiExploreRequest())
        // Waits until the activity shows a call_api entry, meaning the slow call has begun, before
        // stopping the explore.
        withTimeout(60_000) { explores.stream(project).first { it?.activity?.any { a -> a.tool == ApiExplorerAgent.CALL_API } == true } }
        explores.stop(project)

        // The live get and a separate store reader both report stopped.
        assertEquals("stopped", explores.get(project, started.id).status)
        assertEquals("stopped", stored { it.apiExplore(started.id)?.status })
    }
}
