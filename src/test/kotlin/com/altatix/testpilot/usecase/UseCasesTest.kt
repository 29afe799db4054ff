package com.altatix.testpilot.usecase

import com.altatix.ai.AiModels
import com.altatix.ai.session.SessionEnd
import com.altatix.automator.scan.ScanCoverage
import com.altatix.automator.scan.ScanEnded
import com.altatix.automator.scan.Scanner
import com.altatix.automator.scan.UseCaseCoverage
import com.altatix.client.request.TestProjectRequest
import com.altatix.client.request.TestScenarioMessage
import com.altatix.client.request.TestSetupRequest
import com.altatix.client.request.TestTargetRequest
import com.altatix.client.request.TestUseCaseChange
import com.altatix.client.request.TestUseCaseChatRequest
import com.altatix.client.request.TestUseCaseEditRequest
import com.altatix.client.response.TestProjectResponse
import com.altatix.testpilot.TestPilotException
import com.altatix.testpilot.agent.TestPilotAgent
import com.altatix.testpilot.agent.TestPilotAgents
import com.altatix.testpilot.agent.drafter.UseCaseDraftRequest
import com.altatix.testpilot.agent.drafter.UseCaseDrafter
import com.altatix.testpilot.agent.drafter.UseCaseDrafts
import com.altatix.testpilot.agent.webexplore.WebExploreInput
import com.altatix.testpilot.apiexplore.ApiExploreInput
import com.altatix.testpilot.example.ProjectsHost
import com.altatix.testpilot.explore.DefaultWebExplores
import com.altatix.testpilot.project.ProjectFolders
import com.altatix.testpilot.store.SqliteTestPilotStore
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/** Job 15: use cases filed by explores, edited, chatted about and planned, joined as the example joins them. */
class UseCasesTest {
    private val app = Files.createTempDirectory("testpilot-app")
    private val data = Files.createTempDirectory("testpilot-data")
    private val replies = Files.createTempDirectory("testpilot-replies")
    private val store = SqliteTestPilotStore.open(data)
    private val host = ProjectsHost(data, app, store)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The model's agents: the drafter on the stand-in model, and an explorer that walks with the plain scanner. */
    private val agents = object : TestPilotAgents {
        override fun planner() = null
        override fun scenarioDrafter() = null
        override fun webWriter() = null
        override fun apiExplorer(): TestPilotAgent<ApiExploreInput, SessionEnd>? = null
        override fun useCaseDrafter(): TestPilotAgent<UseCaseDraftRequest, UseCaseDrafts> = UseCaseDrafter(AiModels.standIn(replies))
        override fun webExplorer(project: TestProjectResponse) = object : TestPilotAgent<WebExploreInput, ScanCoverage> {
            override val name = "explorer"

            override suspend fun run(input: WebExploreInput): ScanCoverage {
                // It walks the app and says at the end that it walked one use case there.
                Scanner().scan(input.config).collect { input.emit(if (it is ScanEnded) it.copy(coverage = FOUND) else it) }
                return FOUND
            }
        }
    }

    private val explores: DefaultWebExplores = DefaultWebExplores(
        store, ProjectFolders(data), host.projects, host.setup, source = host.source, agents = agents, listener = { useCases },
    )
    private val useCases = DefaultUseCases(store, host.projects, ProjectFolders(data), explores, host.source, agents = agents)

    @AfterTest
    fun close() {
        explores.close()
        host.close()
        store.close()
        server.stop(0)
    }

    /** A project on a two-page app on 127.0.0.1, set up with the app as its web target. */
    private suspend fun project(): String {
        server.createContext("/") { exchange ->
            val body = if (exchange.requestURI.path == "/clients") "<h1>Clients</h1><button>Add</button>"
            else "<h1>Home</h1><a href=\"/clients\">Clients</a>"
            val bytes = "<html><head><title>Clients app</title></head><body>$body</body></html>".toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/html")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        val project = host.projects.create(app, TestProjectRequest("Clients")).id
        val origin = "http://127.0.0.1:${server.address.port}"
        host.setup.save(project, TestSetupRequest(targets = listOf(TestTargetRequest(kind = "web", origin = origin))))
        return project
    }

    /** Explores the project and waits until the explore has ended and filed what it found. */
    private suspend fun explore(project: String): String {
        val scan = explores.start(project, null)
        explores.jobs[project]?.join()
        return scan.id
    }

    @Test
    fun `an ended explore files its use cases, an edit renames and pins one, and the pin outlives the next explore`() = runBlocking<Unit> {
        val project = project()
        val first = explore(project)
        val found = useCases.tree(project).useCases.single()
        assertEquals("Add a client", found.named)
        assertEquals(first, found.explore)
        useCases.edit(project, TestUseCaseEditRequest(listOf(TestUseCaseChange(found.key, title = "Add a customer", pinned = first))))
        val second = explore(project)
        val kept = useCases.tree(project).useCases.single()
        assertEquals("Add a customer", kept.named)
        assertEquals(first, kept.pinned)
        assertEquals(first, kept.explore)
        assertEquals(setOf(first, second), kept.sightings.map { it.explore }.toSet())
    }

    @Test
    fun `a chat drafts use cases from the stand-in's reply and the explore's knowledge`() = runBlocking<Unit> {
        val project = project()
        explore(project)
        Files.writeString(
            replies.resolve("${UseCaseDrafter.PURPOSE}.jsonl"),
            """{"text": "{\"reply\": \"One to add.\", \"use_cases\": [{\"title\": \"Add a client\", \"expected\": \"The client is listed\"}]}"}""",
        )
        val chat = useCases.chat(project, TestUseCaseChatRequest(listOf(TestScenarioMessage("person", "I add a client"))))
        assertEquals("One to add.", chat.reply)
        val drafted = chat.proposals.single()
        assertEquals("Add a client" to "The client is listed", drafted.title to drafted.expected)
        // The explore's knowledge knows a use case like it.
        assertTrue(drafted.similar.isNotEmpty())
    }

    @Test
    fun `a chat with no question and a plan with nothing green-lit are refused`() = runBlocking<Unit> {
        val project = host.projects.create(app, TestProjectRequest("Clients")).id
        val blank = assertFailsWith<TestPilotException> {
            useCases.chat(project, TestUseCaseChatRequest(listOf(TestScenarioMessage("person", " "))))
        }
        assertEquals(400 to "Say what someone should be able to do.", blank.status to blank.message)
        val none = assertFailsWith<TestPilotException> { useCases.plan(project) }
        assertEquals(409 to "No use case is green-lit: tick at least one, or add your own.", none.status to none.message)
    }

    private companion object {
        val FOUND = ScanCoverage(useCases = listOf(UseCaseCoverage(id = "u1", title = "Add a client", state = "walked", verdict = "confirmed")))
    }
}
