/*
 * Files use cases from explores of a one-screen local app, then edits, chats about and plans them
 * through the example's use cases. The example's model answers each agent from a file in the
 * replies folder named after that agent's PURPOSE, one JSON reply per line, used in turn. Explores
 * run as jobs that the tests join before reading results, and a confirm or a plan starts such a
 * job too. Each test writes the replies it needs before the call that uses them.
 */
package com.altatix.testpilot.usecase

import com.altatix.client.request.TestScenarioMessage
import com.altatix.client.request.TestSetupRequest
import com.altatix.client.request.TestTargetRequest
import com.altatix.client.request.TestUseCaseChange
import com.altatix.client.request.TestUseCaseChatRequest
import com.altatix.client.request.TestUseCaseConfirmRequest
import com.altatix.client.request.TestUseCaseEditRequest
import com.altatix.client.request.TestUseCaseNew
import com.altatix.testpilot.TestCases
import com.altatix.testpilot.TestPilotException
import com.altatix.testpilot.agent.drafter.UseCaseDrafter
import com.altatix.testpilot.agent.engineer.EngineerAgent
import com.altatix.testpilot.agent.explorer.ExplorerAgent
import com.altatix.testpilot.example.Example
import com.altatix.testpilot.plan.TestGeneratorAgent
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/** Job 15: use cases filed by explores, edited, chatted about and planned, through the example's use cases. */
class UseCasesTest {
    private val folder = Files.createTempDirectory("testpilot")
    private val replies = Files.createDirectories(folder.resolve("replies"))
    /**
     * The environment map points the example's AI at the replies folder.
     */
    private val example = Example(folder.resolve("data"), Files.createDirectories(folder.resolve("app")),
        mapOf("TESTPILOT_AI" to "standin", "TESTPILOT_AI_REPLIES" to replies.toString()))
    private val useCases = example.useCases
    /**
     * Created here but started only by project, so every test can stop it in close.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @AfterTest
    fun close() {
        example.close()
        server.stop(0)
    }

    /**
     * A project on a one-screen app on 127.0.0.1, set up with the app as its web target; in each of two explores, the
     * stand-in's explorer walks one use case there: "Add a client", then [second].
     */
    private suspend fun project(second: String = "Add a client"): String {
        // Four replies make one explorer session: open the root, begin a use case with the title,
        // note what was seen and how far it got, then finish.
        fun session(title: String) = listOf(
            """{"calls": [{"name": "open", "arguments": {"path": "/"}}]}""",
            """{"calls": [{"name": "begin_use_case", "arguments": {"title": "$title"}}]}""",
            """{"calls": [{"name": "note_use_case", "arguments": {"observed": "The Add button is there.", "state": "reached-to-commit"}}]}""",
            """{"calls": [{"name": "done", "arguments": {"summary": "Found adding a client."}}]}""",
        )
        // Two sessions back to back: the first explore uses the first four replies, the next
        // explore the other four.
        Files.write(replies.resolve("${ExplorerAgent.PURPOSE}.jsonl"), session("Add a client") + session(second))
        // Every path gets the same page with a Clients heading and an Add button.
        server.createContext("/") { exchange ->
            val bytes = "<html><head><title>Clients app</title></head><body><h1>Clients</h1><button>Add</button></body></html>".toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/html")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        // The project is saved with the app as its only web target.
        val project = example.project().id
        val origin = "http://127.0.0.1:${server.address.port}"
        example.host.setup.save(project, TestSetupRequest(targets = listOf(TestTargetRequest(kind = "web", origin = origin))))
        return project
    }

    /** Explores the project and waits until the explore has ended and filed what it found. */
    private suspend fun explore(project: String): String {
        val scan = example.explores.start(project, null)
        // Joins the project's job when there is one, so the explore has ended and filed what it
        // found.
        example.explores.jobs[project]?.join()
        return scan.id
    }

    @Test
    fun `an ended explore files its use cases, an edit renames and pins one, and the pin outlives the next explore`() = runBlocking<Unit> {
        val project = project()
        val first = explore(project)
        // One session filed exactly one use case.
        val found = useCases.tree(project).useCases.single()
        assertEquals("Add a client", found.named)
        assertEquals(first, found.explore)
        // The change renames the use case and pins it to the first explore.
        useCases.edit(project, TestUseCaseEditRequest(listOf(TestUseCaseChange(found.key, title = "Add a customer", pinned = first))))
        val second = explore(project)
        val kept = useCases.tree(project).useCases.single()
        assertEquals("Add a customer", kept.named)
        assertEquals(first, kept.pinned)
        assertEquals(first, kept.explore)
        // The second explore finds the same use case again: it stays one entry with its name, pin
        // and first explore kept, and both explores count as sightings.
        assertEquals(setOf(first, second), kept.sightings.map { it.explore }.toSet())
    }

    @Test
    fun `a chat drafts use cases from the stand-in's reply and the explore's knowledge`() = runBlocking<Unit> {
        val project = project()
        explore(project)
        // The reply's text is itself JSON holding the reply and the drafted use cases.
        Files.writeString(
            replies.resolve("${UseCaseDrafter.PURPOSE}.jsonl"),
            """{"text": "{\"reply\": \"One to add.\", \"use_cases\": [{\"title\": \"Add a client\", \"start\": \"/\", \"expected\": \"The client is listed\"}]}"}""",
        )
        val chat = useCases.chat(project, TestUseCaseChatRequest(listOf(TestScenarioMessage("person", "I add a client"))))
        assertEquals("One to add.", chat.reply)
        val drafted = chat.proposals.single()
        assertEquals("Add a client" to "The client is listed", drafted.title to drafted.expected)
        // The explore's knowledge holds the screen it starts on and a use case like it.
        assertEquals("/", drafted.start)
        // The earlier explore supplies a similar use case and shows it is in the code.
        assertTrue(drafted.similar.isNotEmpty() && !drafted.notInCode)
    }

    @Test
    fun `a confirm walks the person's use case into a new scan as theirs, and a plan of it keeps planned cases linked to it`() = runBlocking<Unit> {
        // The second explorer session uses this title, so it walks the person's use case.
        val project = project(second = "Add a client with a name")
        // The first explore's three engineer sessions (drafting, personas, review) say nothing; the confirm's review
        // gives its verdict on the person's use case.
        Files.write(replies.resolve("${EngineerAgent.PURPOSE}.jsonl"), List(3) { """{"text": "Nothing to add."}""" } + listOf(
            """{"calls": [{"name": "confirm_use_case", "arguments": {"id": "person-1", "verdict": "confirmed", "trace": ["index.html:1 the Add button"], "expected": "The client is added."}}]}""",
            """{"calls": [{"name": "done", "arguments": {"summary": "Reviewed."}}]}""",
        ))
        val first = explore(project)
        // The second explorer session walks the confirmed use case's charter.
        val confirming = useCases.confirm(project, TestUseCaseConfirmRequest(listOf(
            TestUseCaseNew(id = "person-1", title = "Add a client with a name", persona = "Office manager", notes = "The new client is listed"))))
        // The confirm runs as a new explore job, which is joined before the scan is read.
        example.explores.jobs[project]?.join()
        val confirmed = example.explores.get(project, confirming.id)
        assertTrue(first != confirmed.id && confirmed.state == "done")
        val walked = confirmed.coverage!!.useCases.single { it.title == "Add a client with a name" }
        // Walked because a person asked, and the review confirmed it.
        assertEquals("person" to "confirmed", walked.foundBy to walked.verdict, confirmed.toString())
        assertTrue(confirmed.activity.any { it.kind == "session-start" && it.charter == "Add a client with a name" }, confirmed.activity.joinToString("\n"))
        // The confirm's sighting is filed as the person's; its use case is green-lit and planned.
        val filed = useCases.tree(project).useCases.single { it.named == "Add a client with a name" }
        assertEquals(confirmed.id to "person", filed.explore to filed.foundBy)
        val key = filed.key
        // Green-lighting the use case makes it eligible for planning.
        useCases.edit(project, TestUseCaseEditRequest(listOf(TestUseCaseChange(key, approved = true))))
        // Gives the generator's read_file an index.html to read.
        Files.writeString(folder.resolve("app/index.html"), "<h1>Clients</h1><button>Add</button>\n")
        // The generator reads the page, submits one high-priority web test in a group named after
        // the use case, then ends.
        Files.write(replies.resolve("${TestGeneratorAgent.PURPOSE}.jsonl"), listOf(
            """{"calls": [{"name": "read_file", "arguments": {"file": "index.html"}}]}""",
            """{"calls": [{"name": "submit_tests", "arguments": {"reply": "One test.", "groups": [{"name": "Add a client with a name", "tests": [{"title": "Add a client by name", "kind": "web", "priority": "high", "category": "crud", "steps": [{"text": "Click 'Add'", "check": false, "basis": ""}, {"text": "Type 'Client {run}' as the name and save", "check": false, "basis": ""}, {"text": "See 'Client {run}' listed", "check": true, "basis": "made"}], "screens": [], "notes": ""}]}]}}]}""",
            """{"calls": [{"name": "done", "arguments": {"summary": "Planned."}}]}""",
        ))
        // Planning runs as a job on the same jobs map, joined before the cases are read.
        useCases.plan(project)
        example.explores.jobs[project]?.join()
        val planned = example.pilot.cases(project).single { TestCases.planned(it.definition) }
        assertEquals("Add a client by name" to key, planned.definition.title to planned.definition.useCase)
        // The planned case's id is listed under its use case.
        assertEquals(listOf(planned.id), useCases.tree(project).useCases.single { it.key == key }.tests)
    }

    @Test
    fun `a chat with no question and a plan with nothing green-lit are refused`() = runBlocking<Unit> {
        // A new project with no explore and nothing green-lit.
        val project = example.project().id
        val blank = assertFailsWith<TestPilotException> {
            useCases.chat(project, TestUseCaseChatRequest(listOf(TestScenarioMessage("person", " "))))
        }
        // A blank question is refused with 400 before any model is asked.
        assertEquals(400 to "Say what someone should be able to do.", blank.status to blank.message)
        val none = assertFailsWith<TestPilotException> { useCases.plan(project) }
        // With nothing green-lit, a plan is refused with 409.
        assertEquals(409 to "No use case is green-lit: tick at least one, or add your own.", none.status to none.message)
    }
}
