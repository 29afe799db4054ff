/*
 * Runs the example's explores against a three-page site served by the JDK HttpServer on a free
 * local port. Each test builds an Example over temporary data and app folders, saves the site as
 * the project's only web target, then starts or resumes an explore. It joins the explore's job
 * before reading the stored scan. AI is off unless a test asks for it; in that case planning
 * answers are read from JSON Lines files in the replies folder, one file per purpose. The
 * after-test hook closes whichever example was built and stops the server.
 */
package com.altatix.testpilot.explore

import com.altatix.client.request.TestGenerateRequest
import com.altatix.client.request.TestScenarioMessage
import com.altatix.client.request.TestSetupRequest
import com.altatix.client.request.TestTargetRequest
import com.altatix.testpilot.TestCases
import com.altatix.testpilot.TestPilotException
import com.altatix.testpilot.example.Example
import com.altatix.testpilot.plan.TestGeneratorAgent
import com.altatix.testpilot.store.SqliteTestPilotStore
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Jobs 13–14: explore a web app of three linked pages and plan tests from it, through the example's explores. */
class WebExploresTest {
    private val app = Files.createTempDirectory("testpilot-app")
    private val data = Files.createTempDirectory("testpilot-data")
    private val replies = Files.createTempDirectory("testpilot-replies")
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        val pages = mapOf("/" to "Home", "/about" to "About us", "/contact" to "Contact")
        createContext("/") { exchange ->
            val heading = pages[exchange.requestURI.path]
            // Every page carries the same nav of all three links, including one to itself, so
            // three pages give nine anchors on the wire, while the first test expects six links.
            val links = pages.entries.joinToString(" ") { (path, name) -> "<a href=\"$path\">$name</a>" }
            val body = "<html><head><title>${heading ?: "Missing"}</title></head><body><h1>${heading ?: "Missing"}</h1><nav>$links</nav></body></html>"
                .toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/html")
            // An unknown path gets a 404 page titled Missing. The content length is the byte count
            // of the encoded body, as sendResponseHeaders needs.
            exchange.sendResponseHeaders(if (heading == null) 404 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private val origin = "http://127.0.0.1:${server.address.port}"
    /**
     * Set by example() so that close can shut whichever instance a test built; it stays null when
     * a test built none.
     */
    private var example: Example? = null

    @AfterTest
    fun close() {
        example?.close()
        server.stop(0)
    }

    /** The example with AI off, or on the stand-in model answering from [replies]. */
    private fun example(ai: Boolean = false) = Example(data, app,
        if (ai) mapOf("TESTPILOT_AI" to "standin", "TESTPILOT_AI_REPLIES" to replies.toString()) else emptyMap()).also { example = it }

    /**
     * Saves a single web target at the local origin for a new project and returns the project's
     * id.
     */
    private suspend fun Example.site(): String {
        val project = project().id
        host.setup.save(project, TestSetupRequest(targets = listOf(TestTargetRequest(kind = "web", origin = origin))))
        return project
    }

    @Test
    fun `an explore with AI off finds the three screens and their links, keeps its pictures and ends`() = runBlocking<Unit> {
        val example = example()
        val (explores, project) = example.explores to example.site()
        val started = explores.start(project)
        // Joining the project's job makes the scan read below the finished one; if no job is held,
        // the safe call skips the join.
        explores.jobs[project]?.join()
        val scan = explores.get(project, started.id)
        assertEquals("done", scan.state)
        assertEquals(setOf("/", "/about", "/contact"), scan.screens.map { it.path }.toSet())
        // The scan is expected to hold six links, one of which runs from Home to About.
        assertTrue(("/" to "/about") in scan.links.map { it.from to it.to } && scan.links.size == 6, scan.links.toString())
        assertEquals(started.id, explores.stream(project).first()?.id)
        assertEquals(listOf(started.id), explores.list(project).map { it.id })
        // The picture with index 2 exists. A step picture name with a ../ prefix gives null, so
        // names cannot reach outside the explore's own pictures.
        assertNotNull(explores.picture(project, started.id, 2))
        assertEquals(null, explores.stepPicture(project, started.id, "../screen-000.jpg"))
    }

    @Test
    fun `a stopped explore is kept as stopped`() = runBlocking<Unit> {
        val example = example()
        val (explores, project) = example.explores to example.site()
        val started = explores.start(project)
        // Waits up to 60 seconds for the stream to report scanning, so that stop lands on a
        // running explore rather than one not yet begun.
        withTimeout(60_000) { explores.stream(project).first { it?.state == "scanning" } }
        explores.stop(project)
        explores.jobs[project]?.join()
        // Read from the store as a second reader: the example's own reads give the live explore first.
        assertEquals("stopped", SqliteTestPilotStore.open(data).use { it.scan(started.id)?.state })
        assertEquals("stopped", explores.last(project)?.state)
        // Resumed, it goes on under a new id to the end.
        val resumed = explores.resume(project)
        explores.jobs[project]?.join()
        assertEquals("done" to 3, explores.get(project, resumed.id).let { it.state to it.screens.size })
    }

    @Test
    fun `replan before any explore is refused`() = runBlocking<Unit> {
        val example = example()
        // With no explore stored for the project, replan fails with status 409.
        assertEquals(409, assertFailsWith<TestPilotException> { example.explores.replan(example.site()) }.status)
    }

    @Test
    fun `generate proposes cases from the explore and replan keeps them as planned cases`() = runBlocking<Unit> {
        // Writing the page's source into the app folder lets the model's read_file call in the
        // scripted session find it.
        Files.writeString(app.resolve("about.html"), "<h1>About us</h1>\n")
        // One planning session: read the page's file, submit a test whose check quotes a heading the walk saw, end.
        val session = listOf(
            """{"calls": [{"name": "read_file", "arguments": {"file": "about.html"}}]}""",
            """{"calls": [{"name": "submit_tests", "arguments": {"reply": "One test.", "groups": [{"name": "Browse", "tests": [{"title": "Open About from Home", "kind": "web", "priority": "high", "category": "navigation", "steps": [{"text": "Open the home page", "check": false, "basis": ""}, {"text": "Click 'About us'", "check": false, "basis": ""}, {"text": "See 'About us'", "check": true, "basis": "seen"}], "screens": ["/", "/about"], "notes": "About is linked from Home."}]}]}}]}""",
            """{"calls": [{"name": "done", "arguments": {"summary": "Planned."}}]}""",
        )
        // The explore plans once as it ends, then generate and replan plan once each.
        Files.write(replies.resolve("${TestGeneratorAgent.PURPOSE}.jsonl"), session + session + session)
        // On the stand-in, the model explorer has no replies: its sessions end at once and the crawl finds the pages.
        val example = example(ai = true)
        val (explores, project) = example.explores to example.site()
        explores.start(project)
        explores.jobs[project]?.join()
        // Generate sends one person message and returns the single test that the second scripted
        // reply submits.
        val generated = explores.generate(project, TestGenerateRequest(listOf(TestScenarioMessage("person", "Test the About page."))))
        assertEquals(listOf("Open About from Home"), generated.tests.map { it.title })
        // The three pages the crawl found, and the view of Home the model explorer's session opened on.
        assertEquals(4, generated.screens)
        // Deleting the cases that generate made means the one case found afterwards can only have
        // come from replan.
        example.pilot.cases(project).forEach { example.pilot.delete(it.id) }
        val replanned = explores.replan(project)
        explores.jobs[project]?.join()
        // Once the replan job has joined, the last explore no longer reports planning.
        assertEquals(false, explores.last(project)?.planning)
        val cases = example.pilot.cases(project)
        assertEquals(listOf("Open About from Home"), cases.map { it.definition.title })
        // The replanned case counts as a plan by TestCases.planned and carries the site's origin,
        // and the replanned explore counts one planned screen.
        assertTrue(TestCases.planned(cases.single().definition))
        assertEquals(origin, cases.single().definition.origin)
        assertEquals(1, explores.get(project, replanned.id).plannedScreens)
    }
}
