/*
 * Exercises saving, editing, running, proving, drafting and writing test cases through the
 * example's pilot, with api, web and spec cases all aimed at one in-process server. The example
 * always runs with the scripted model (TESTPILOT_AI set to standin). A test queues that model's
 * answers with reply before making the call that asks for them. Every test builds its own server,
 * folder and example from the fields, and the after-test hook closes the example, stops the server
 * and deletes the folder.
 */
package com.altatix.testpilot.pilot

import com.altatix.client.Json
import com.altatix.client.request.TestCaseRequest
import com.altatix.client.request.TestExpectRequest
import com.altatix.client.request.TestJsonCheck
import com.altatix.client.request.TestPlanCase
import com.altatix.client.request.TestPlanEditRequest
import com.altatix.client.request.TestScenarioMessage
import com.altatix.client.request.TestScenarioRequest
import com.altatix.client.request.TestSetupRequest
import com.altatix.client.request.TestStepRequest
import com.altatix.client.request.TestTargetRequest
import com.altatix.client.response.TestApiAuth
import com.altatix.client.request.TestWebStep
import com.altatix.testpilot.TestPilotException
import com.altatix.testpilot.example.Example
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

/** Jobs 1–9 through DefaultTestPilot as the example builds it, against a small app on 127.0.0.1. */
class PilotTest {
    /**
     * Counts requests to /login; each login answers with the next token, t1, then t2 and so on, so
     * the count also tells which token was handed out last.
     */
    private val logins = AtomicInteger()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // A cached thread pool keeps the four-second /slow handler from blocking other requests
        // while it sleeps.
        executor = Executors.newCachedThreadPool()
        createContext("/") { ex ->
            val (status, body) = when (ex.requestURI.path) {
                "/" -> 200 to "<html><title>Home</title><body><h1>Hello</h1></body></html>"
                "/slow" -> { Thread.sleep(4000); 200 to "<html><body><h1>Slow</h1></body></html>" }
                "/count" -> 200 to """{"whole":3,"half":3.5,"text":"3"}"""
                "/login" -> 200 to """{"token":"t${logins.incrementAndGet()}"}"""
                // Only the second token signed in is taken, so the first draws a 401.
                "/private" -> if (ex.requestHeaders.getFirst("Authorization") == "Bearer t2") 200 to "{}" else 401 to "{}"
                else -> 404 to "<html><body><h1>Not found</h1></body></html>"
            }
            // Every answer is labelled text/html, the JSON bodies included.
            ex.responseHeaders.add("Content-Type", "text/html")
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val origin = "http://127.0.0.1:${server.address.port}"
    private val folder = Files.createTempDirectory("pilot-test")
    private val replies = Files.createDirectories(folder.resolve("replies"))
    private val example = Example(folder.resolve("data"), Files.createDirectories(folder.resolve("app")),
        mapOf("TESTPILOT_AI" to "standin", "TESTPILOT_AI_REPLIES" to replies.toString()))

    @AfterTest
    fun close() {
        example.close()
        server.stop(0)
        folder.toFile().deleteRecursively()
    }

    /** The stand-in model's next answers for [purpose], one text each. */
    private fun reply(purpose: String, vararg texts: String) =
        Files.write(replies.resolve("$purpose.jsonl"), texts.map { Json.write(mapOf("text" to it)) })

    /**
     * Builds an api case with one GET step that expects the given status. Its title defaults to
     * GET followed by the path, which later tests match on, for example "GET /new".
     */
    private fun api(path: String, status: Int = 200, title: String = "GET $path") =
        TestCaseRequest(title = title, origin = origin, steps = listOf(TestStepRequest(name = "Get", method = "GET", path = path, expect = TestExpectRequest(status = status))))

    /**
     * A model reply that drafts a one-step api case on /. ORIGIN is replaced with the server's
     * origin before the reply is queued. The drafting test also swaps in a new path and
     * expectation by plain text replacement, so those substrings must stay exactly as written.
     */
    private val home = """{"reply":"Here is a draft.","case":{"title":"Home","kind":"api","origin":"ORIGIN","steps":[{"name":"Home","method":"GET","path":"/","expect":{"status":200}}]}}"""

    @Test
    fun `keeps cases and refuses a case without a title or off this machine`() = runBlocking {
        val project = example.project().id
        val saved = example.pilot.save(project, api("/"))
        assertEquals(listOf(saved.id), example.pilot.cases(project).map { it.id })
        assertEquals("GET /", example.pilot.case(saved.id).definition.title)
        // A blank title is refused with 422, even though the case has a kind, an origin and
        // intents.
        assertEquals(422, assertFailsWith<TestPilotException> { example.pilot.save(project, TestCaseRequest(title = " ", kind = "web", origin = origin, intents = listOf("Greets"))) }.status)
        // An origin off this machine is refused with 422 as well.
        assertEquals(422, assertFailsWith<TestPilotException> { example.pilot.save(project, api("/").copy(origin = "http://example.com")) }.status)
        example.pilot.delete(saved.id)
        assertTrue(example.pilot.cases(project).isEmpty())
        // Once the case is deleted, reading it gives 404.
        assertEquals(404, assertFailsWith<TestPilotException> { example.pilot.case(saved.id) }.status)
    }

    @Test
    fun `editPlan saves, clears the steps and proof of a changed plan and removes`() = runBlocking {
        val project = example.project().id
        val kept = example.pilot.save(project, api("/").copy(intents = listOf("Home answers")))
        // Proving first gives the kept case a proof, so the test can show that editPlan drops it
        // once the intents change.
        assertEquals("proven", example.pilot.prove(kept.id).proof?.verdict)
        val gone = example.pilot.save(project, api("/gone"))
        // One edit request saves a changed case, adds a case with a null id and removes a third
        // case, then returns the project's cases after all three changes.
        val cases = example.pilot.editPlan(project, TestPlanEditRequest(
            saved = listOf(TestPlanCase(kept.id, kept.definition.copy(intents = listOf("Home answers 200"))), TestPlanCase(null, api("/new"))),
            removed = listOf(gone.id),
        ))
        assertEquals(setOf("GET /", "GET /new"), cases.map { it.definition.title }.toSet())
        val changed = cases.first { it.id == kept.id }.definition
        assertEquals(listOf("Home answers 200"), changed.intents)
        // Changing the intents empties the steps and clears the proof.
        assertTrue(changed.steps.isEmpty())
        assertNull(cases.first { it.id == kept.id }.proof)
    }

    @Test
    fun `runs an api case that passes and one that fails, and keeps the runs`() = runBlocking {
        val project = example.project().id
        val passes = example.pilot.save(project, api("/"))
        val fails = example.pilot.save(project, api("/missing"))
        assertEquals("passed", example.pilot.run(passes.id).state)
        val failed = example.pilot.run(fails.id)
        assertEquals("failed", failed.state)
        // The failed run holds a single step result carrying the 404 status, and it becomes the
        // case's last run.
        assertEquals(404, failed.steps.single().status)
        assertEquals(listOf(failed.id), example.pilot.runs(fails.id).map { it.id })
        assertEquals(failed.id, example.pilot.case(fails.id).lastRun?.id)
    }

    @Test
    fun `signs into the api through its login and signs in again once on a 401`() = runBlocking {
        val project = example.project().id
        // The api target names /login as its login path and supplies a username and a secret for
        // signing in.
        example.host.setup.save(project, TestSetupRequest(targets = listOf(TestTargetRequest(kind = "api", origin = origin,
            signIn = "api-login", username = "qa@example.com", secret = "pw", apiAuth = TestApiAuth(loginPath = "/login")))))
        val run = example.pilot.run(example.pilot.save(project, api("/private")).id)
        assertEquals("passed", run.state, run.steps.toString())
        // Two logins are needed: the first token, t1, draws a 401 on /private, the pilot signs in
        // once more, and t2 passes. The run therefore passes only if that retry happened.
        assertEquals(2, logins.get())
    }

    @Test
    fun `runs a written web case in Chromium, serves its pictures, and writes it anew from the model once planned`() = runBlocking {
        val project = example.project().id
        val written = example.pilot.save(project, TestCaseRequest(title = "Hello", kind = "web", origin = origin, intents = listOf("See the greeting"), web = listOf(TestWebStep("see", "heading", "Hello"))))
        val run = example.pilot.run(written.id)
        assertEquals("passed", run.state, run.steps.toString())
        // The screenshot is given as a path, and only its last segment is the picture name that
        // picture accepts. The same name with a ../ prefix gives null.
        val shot = assertNotNull(run.steps.single().screenshot).substringAfterLast('/')
        assertNotNull(example.pilot.picture(run.id, shot))
        assertNull(example.pilot.picture(run.id, "../$shot"))

        assertEquals("proven", example.pilot.prove(written.id).proof?.verdict)
        // Emptied of its steps with the same intents, the case is a plan that keeps its proof until written anew.
        example.pilot.editPlan(project, TestPlanEditRequest(saved = listOf(TestPlanCase(written.id, written.definition.copy(web = emptyList())))))
        // The rewritten steps come from this queued test-web-write reply, which names intent 1 and
        // marks itself done.
        reply("test-web-write", """{"intent":1,"steps":[{"action":"see","role":"heading","name":"Hello"}],"done":true}""")
        assertEquals("passed", example.pilot.run(written.id).state)
        val rewritten = example.pilot.case(written.id)
        // The rewritten web steps match the reply once their fact is cleared. The proof, which the
        // edit kept, is gone after the rewrite.
        assertEquals(listOf(TestWebStep("see", "heading", "Hello", null, 0)), rewritten.definition.web.map { it.copy(fact = null) })
        assertNull(rewritten.proof)
    }

    @Test
    fun `runs a spec case with the spec runner`() = runBlocking {
        val spec = """
            import { test, expect } from '@playwright/test';

            test('greets', async ({ page }) => {
              await test.step('Open home', async () => {
                await page.goto('/');
              });
              await test.step('See the greeting', async () => {
                await expect(page.getByRole('heading', { name: 'Hello' })).toBeVisible();
              });
            });
        """.trimIndent()
        // A spec case holds Playwright test source instead of steps.
        val case = example.pilot.save(example.project().id, TestCaseRequest(title = "Greets", kind = "web", origin = origin, spec = spec))
        val run = example.pilot.run(case.id)
        assertEquals("passed", run.state, run.steps.toString())
        // The run's step names are the test.step titles, in the order they appear in the source.
        assertEquals(listOf("Open home", "See the greeting"), run.steps.map { it.name })
    }

    @Test
    fun `tryRun runs a case without saving it`() = runBlocking {
        val project = example.project().id
        // tryRun returns a passed run yet leaves the project with no cases.
        assertEquals("passed", example.pilot.tryRun(project, api("/")).state)
        assertTrue(example.pilot.cases(project).isEmpty())
    }

    @Test
    fun `a web run shows live until it is stopped`() = runBlocking {
        val project = example.project().id
        val slow = example.pilot.save(project, TestCaseRequest(title = "Slow", kind = "web", origin = origin,
            web = listOf(TestWebStep("navigate", value = "/slow"), TestWebStep("see", "heading", "Slow"))))
        // The run is started in async and wrapped in runCatching, so the failure caused by stop is
        // collected here rather than thrown into runBlocking.
        val going = async { runCatching { example.pilot.run(slow.id) } }
        // Polls every 50 ms until the case shows up in live, so that stop hits a run already under
        // way; the four seconds /slow takes leave room for the loop.
        while (slow.id !in example.pilot.live.value) delay(50)
        example.pilot.stop(slow.id)
        // A stopped run ends with status 409, leaves live empty and stores no run for the case.
        assertEquals(409, (going.await().exceptionOrNull() as TestPilotException).status)
        assertTrue(example.pilot.live.value.isEmpty())
        assertTrue(example.pilot.runs(slow.id).isEmpty())
    }

    @Test
    fun `drafts an api test from a scenario and runs it`() = runBlocking {
        // The drafter's prompt offers "integer": the first answer checking it is kept and run, and passes a whole number.
        reply("test-scenario", home.replace("ORIGIN", origin).replace("\"path\":\"/\",\"expect\":{\"status\":200}",
            "\"path\":\"/count\",\"expect\":{\"status\":200,\"json\":[{\"path\":\"$.whole\",\"type\":\"integer\"}]}"))
        val project = example.project().id
        // Draft sends one person message along with the origin, and the result carries both the
        // drafted definition and its run.
        val drafted = example.pilot.draft(project, TestScenarioRequest(listOf(TestScenarioMessage("person", "The count is a whole number")), origin))
        assertEquals("Home", drafted.definition?.title)
        assertEquals("passed", drafted.run?.state, drafted.toString())
        // This saved case checks two other fields as integers. 3.5 is a number and "3" is a
        // string, so each check gives one failure, in the order of the checks, on the single step.
        val loose = example.pilot.save(project, api("/count").let { case -> case.copy(steps = case.steps.map { step ->
            step.copy(expect = TestExpectRequest(status = 200, json = listOf(TestJsonCheck("\$.half", type = "integer"), TestJsonCheck("\$.text", type = "integer"))))
        }) })
        assertEquals(listOf("Expected \$.half to be a integer, got number.", "Expected \$.text to be a integer, got string."),
            example.pilot.run(loose.id).steps.single().failures)
    }

    @Test
    fun `writes a planned api case`() = runBlocking {
        reply("test-scenario", home.replace("ORIGIN", origin))
        val project = example.project().id
        // With intents but no steps the case is a plan. write fills in its steps from the queued
        // test-scenario reply and keeps the intents unchanged.
        val planned = example.pilot.save(project, TestCaseRequest(title = "Home answers", origin = origin, intents = listOf("GET / answers 200")))
        val written = example.pilot.write(planned.id).definition
        assertEquals(listOf("/"), written.steps.map { it.path })
        assertEquals(listOf("GET / answers 200"), written.intents)
    }

    @Test
    fun `proves a case with three replays and keeps the verdict`() = runBlocking {
        val case = example.pilot.save(example.project().id, api("/"))
        val proof = assertNotNull(example.pilot.prove(case.id).proof)
        // Prove replays the case three times, and all three pass. The verdict is therefore proven,
        // it is kept on the case, and each stored run is flagged as replayed.
        assertEquals("proven" to 3, proof.verdict to proof.runs)
        assertEquals("proven", example.pilot.case(case.id).proof?.verdict)
        assertEquals(listOf(true, true, true), example.pilot.runs(case.id).map { it.replayed })
    }
}
