/*
 * Runs ApiRunner against an in-process HttpServer on the loopback address and takes the result
 * from the ApiCaseFinished event in its flow. twoSteps POSTs an item, saves its id from the
 * response, then GETs it back. The tests cover the saved value, the run value, the traceparent
 * header, a wrong status, an unreachable port and the loopback-only rule in Origins.
 */
package com.altatix.testpilot.automator

import com.altatix.automator.api.ApiCase
import com.altatix.automator.api.ApiCaseFinished
import com.altatix.automator.api.ApiCaseResult
import com.altatix.automator.api.ApiCaseStatus
import com.altatix.automator.api.ApiExpect
import com.altatix.automator.api.ApiRunner
import com.altatix.automator.api.ApiStep
import com.altatix.automator.api.JsonCheck
import com.altatix.automator.site.Origins
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import tools.jackson.databind.json.JsonMapper

class ApiRunnerTest {
    /**
     * Parses request bodies in the server and builds the step bodies and check values.
     */
    private val mapper = JsonMapper.builder().build()
    /**
     * Item names by id; the map's size sets the next id.
     */
    private val items = ConcurrentHashMap<String, String>()

    // POST /items {"name"} answers 201 {"id", "name"}; GET /items/{id} answers 200 with that item, else 404.
    private val app = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/items") { ex ->
            val (status, body) = when {
                ex.requestMethod == "POST" && ex.requestURI.path == "/items" -> {
                    val name = mapper.readTree(ex.requestBody.readAllBytes()).path("name").asString()
                    // The first POST gets "41" (0 + 41), the next "42"; the first test expects
                    // /items/41.
                    val id = "${items.size + 41}"
                    items[id] = name
                    201 to """{"id":"$id","name":"$name"}"""
                }
                else -> items[ex.requestURI.path.removePrefix("/items/")]
                    ?.let { 200 to """{"id":"${ex.requestURI.path.removePrefix("/items/")}","name":"$it","trace":"${ex.requestHeaders.getFirst("traceparent")}"}""" }
                    ?: (404 to """{"error":"not found"}""")
            }
            ex.responseHeaders.add("Content-Type", "application/json")
            val bytes = body.toByteArray()
            // Sends the exact byte length, not chunked.
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val origin = "http://127.0.0.1:${app.address.port}"

    @AfterTest
    fun stop() = app.stop(0)

    /**
     * Builds an ApiStep with only the method, path, optional JSON body, expected status, JSON
     * checks and saves set; the JSON text is parsed here.
     */
    private fun step(name: String, method: String, path: String, status: Int, json: String? = null, checks: List<JsonCheck> = emptyList(), save: Map<String, String> = emptyMap()) =
        ApiStep(name, method, path, emptyMap(), emptyMap(), json?.let { mapper.readTree(it) }, null, ApiExpect(status, checks, emptyMap(), null), save, 5_000)

    /**
     * The save maps id to $.id, which the second step's {id} picks up. The check expects "E2E r1"
     * because run is given the value r1.
     */
    private val twoSteps = ApiCase(
        "Make and read an item",
        emptyMap(),
        listOf(
            step("Make", "POST", "/items", 201, """{"name":"E2E {run}"}""", save = mapOf("id" to "$.id")),
            step("Read", "GET", "/items/{id}", 200, checks = listOf(JsonCheck("$.name", mapper.readTree("\"E2E r1\""), null, "string", null))),
        ),
    )

    private fun run(case: ApiCase, at: String = origin): ApiCaseResult = runBlocking {
        // Collects the flow only until the first ApiCaseFinished and returns its result.
        ApiRunner().run(case, at, mapOf("run" to ApiRunner.given("r1"))).filterIsInstance<ApiCaseFinished>().first().result
    }

    @Test
    fun `a saved value reaches the next step and the case passes`() {
        val result = run(twoSteps)
        assertEquals(ApiCaseStatus.PASSED, result.status, result.steps.toString())
        assertEquals("$origin/items/41", result.steps[1].url)
        assertEquals(mapOf("id" to "41"), result.steps[0].saved)
        // One trace id for the case, a span per step, sent as traceparent.
        assertTrue(result.steps[1].responseBody!!.contains("00-${result.traceId}-${result.steps[1].spanId}-01"))
    }

    @Test
    fun `a wrong status fails that step and skips the rest`() {
        // Expects 200 from the POST while the server answers 201.
        val result = run(twoSteps.copy(steps = listOf(twoSteps.steps[0].copy(expect = ApiExpect(200, emptyList(), emptyMap(), null))) + twoSteps.steps[1]))
        assertEquals(ApiCaseStatus.FAILED, result.status)
        // Only the failed step is listed; the skipped read leaves no entry.
        assertEquals(1, result.steps.size)
        assertEquals(listOf("Expected status 200, got 201."), result.steps[0].failures)
    }

    @Test
    fun `an unreachable origin is an error`() {
        // Opens a socket and closes it at once, giving a port that nothing listens on.
        val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val result = run(twoSteps, "http://127.0.0.1:$closed")
        assertEquals(ApiCaseStatus.ERROR, result.status)
        assertEquals(1, result.steps.size)
        assertTrue(result.steps[0].error != null)
    }

    @Test
    fun `only loopback origins are allowed`() {
        Origins.requireLoopback(origin)
        Origins.requireLoopback("http://localhost:3000")
        Origins.requireLoopback("http://[::1]:8080")
        assertFailsWith<IllegalArgumentException> { Origins.requireLoopback("http://example.com") }
        assertFailsWith<IllegalArgumentException> { Origins.requireLoopback("http://10.0.0.1:80") }
        // run refuses a non-loopback origin before sending anything.
        assertFailsWith<IllegalArgumentException> { run(twoSteps, "http://192.168.1.1") }
    }
}
