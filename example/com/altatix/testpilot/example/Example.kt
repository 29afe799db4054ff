/*
 * Builds one closable object that joins a SQLite store, the project host, the model-backed agents
 * and the pilot, explore, use-case and chat services, and gives a command-line entry that saves
 * and runs a single API case. Construction order matters: the store comes first, then the host,
 * the agents and the pilot, which the explores and use cases call back into. The explores get
 * their use-case listener as a lambda because `useCases` is built after `explores` and takes
 * `explores` as an argument. `main` opens the object with `use`, so `close` runs even when the run
 * throws.
 */
package com.altatix.testpilot.example

import com.altatix.ai.AiModels
import com.altatix.automator.spec.SpecRunner
import com.altatix.client.Json
import com.altatix.notification.Notifier
import com.altatix.client.request.TestCaseRequest
import com.altatix.client.request.TestExpectRequest
import com.altatix.client.request.TestProjectRequest
import com.altatix.client.request.TestStepRequest
import com.altatix.client.response.TreeResponse
import com.altatix.testpilot.ApiTesting
import com.altatix.testpilot.DefaultTestPilot
import com.altatix.testpilot.WebTesting
import com.altatix.testpilot.agent.ModelTestPilotAgents
import com.altatix.testpilot.agent.webexplore.ExploreInputs
import com.altatix.testpilot.apiexplore.DefaultApiExplores
import com.altatix.testpilot.explore.DefaultWebExplores
import com.altatix.testpilot.project.ProjectFolders
import com.altatix.testpilot.scenario.ApiEndpoint
import com.altatix.testpilot.store.SqliteTestPilotStore
import com.altatix.testpilot.testagent.SpecChatRunner
import com.altatix.testpilot.testagent.TestAgentChats
import com.altatix.testpilot.testagent.WebPageLooks
import com.altatix.testpilot.usecase.DefaultUseCases
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isRegularFile
import kotlin.streams.toList
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible

/**
 * The host's part, in short: builds the services from a data folder and the settings, and joins them.
 *
 * Settings (environment variables): `TESTPILOT_DATA` the data folder (default `testpilot-data`),
 * `TESTPILOT_APP` the app's folder, its source (default the working folder), and the model's
 * settings that [AiModels.fromEnvironment] reads (`TESTPILOT_AI` = `openai` | `standin` | `off`, ...).
 *
 * @param data the data folder: the store, the projects' folders, kept sign-ins and the run pictures.
 * @param app the app's folder.
 * @param models the model, by default the one the settings choose: a real one, the stand-in fed by a replies folder, or none.
 */
class Example(
    val data: Path,
    val app: Path,
    env: Map<String, String> = System.getenv(),
    val models: AiModels = AiModels.fromEnvironment(env),
) : AutoCloseable {
    /**
     * The one store shared by the host, the pilot, both kinds of explore and the use cases.
     */
    private val store = SqliteTestPilotStore.open(data)

    /** The projects and their setup, over the same store. */
    val host = ProjectsHost(data, app, store)

    /** The agents backed by [models]. */
    val agents = ModelTestPilotAgents(models, host.source, { TreeResponse(files()) }, { ContractInputs(it.id) })

    /** The app as the pilot sees it: the projects, their sign-ins and API contracts. */
    private val tested = host.app()

    /** The pilot: the web writer and the scenario drafter while AI is on, run pictures, the spec runner. */
    val pilot = DefaultTestPilot(
        store = store,
        apiTests = ApiTesting(drafter = agents.scenarioDrafter().takeIf { models.settings.available }),
        webTests = WebTesting(
            writer = agents.webWriter().takeIf { models.settings.available },
            pictures = data.resolve("pictures"),
            specs = { SpecRunner.run(it) },
        ),
        app = tested,
    )

    /** The explores of the app's web pages: found cases saved to the pilot, use cases told to [useCases]. */
    val explores: DefaultWebExplores = DefaultWebExplores(
        store = store,
        folders = ProjectFolders(data),
        projects = host.projects,
        setup = host.setup,
        source = host.source,
        agents = agents,
        explored = { project, requests -> requests.map { pilot.save(project, it).id } },
        prove = { project -> pilot.cases(project).forEach { pilot.prove(it.id) } },
        listener = { useCases },
    )

    /** The use cases the explores found, edited, chatted about and planned. */
    val useCases = DefaultUseCases(store, host.projects, ProjectFolders(data), explores, host.source, agents = agents)

    /** The API explores: the agent reads the app's code and calls the project's API, signed in through the setup. */
    val apiExplores = DefaultApiExplores(
        store = store,
        folders = ProjectFolders(data),
        projects = host.projects,
        setup = host.setup,
        agents = agents,
        files = ::files,
        read = host.source::read,
        listener = { useCases },
    )

    /**
     * Uses a `SupervisorJob`, so one chat whose coroutine fails does not cancel the other chats in
     * this scope.
     */
    private val chatScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Runs the chats' specs with the screencast; the host serves a run's frames and pictures from it. */
    val chatRuns = SpecChatRunner({ SpecRunner.run(it) }, data.resolve("pictures").resolve("chats"))

    /** The test-agent chats: specs run with the screencast, pages looked at in Chromium. */
    val chats = TestAgentChats(
        models = models,
        source = host.source,
        files = ::files,
        project = { host.projects.get(it) },
        webOrigin = { host.setup.setup(it).targets.firstOrNull { t -> t.kind == "web" }?.origin },
        access = { project, origin -> host.setup.access(project, origin) },
        runner = chatRuns,
        looks = WebPageLooks(data.resolve("pictures")),
        notifier = Notifier.NONE,
        scope = chatScope,
    )

    /** The app's files, relative to its folder. */
    suspend fun files(): List<String> = runInterruptible(Dispatchers.IO) {
        // `use` closes the walk's stream and its directory handles. Any path whose full text
        // contains `node_modules` is dropped. Backslashes become slashes, so `src\main.ts` reads
        // as `src/main.ts`, and `runInterruptible` lets cancellation interrupt a long walk.
        Files.walk(app).use { paths ->
            paths.filter { it.isRegularFile() && "node_modules" !in it.toString() }
                .map { app.relativize(it).toString().replace('\\', '/') }.toList()
        }
    }

    /** The project for the app's folder, made on first use. */
    suspend fun project(name: String = "example") =
        host.projects.list(app).firstOrNull { it.name == name } ?: host.projects.create(app, TestProjectRequest(name))

    /** Closes the pilot with its store, and the browser of the setup. */
    override fun close() {
        // The chats are cancelled first, so none is still running while the services it calls are
        // being closed.
        chatScope.cancel()
        apiExplores.close()
        explores.close()
        pilot.close()
        // The host goes last; its close shuts the browser that the setup signs in with.
        host.close()
    }

    /** The web explore's inputs: the endpoints and operations of the project's API contract. */
    private inner class ContractInputs(private val project: String) : ExploreInputs {
        /**
         * The contract is looked up again on every call, and this gives null when the project has
         * none.
         */
        override suspend fun endpoints(): List<ApiEndpoint>? = tested.contract(project)?.endpoints

        /**
         * The values of the contract's operations, joined one per line; this is null when there is
         * no contract or it has no operations.
         */
        override suspend fun contract(): String? = tested.contract(project)?.operations?.values?.joinToString("\n")
    }
}

/** For the origin on the command line: saves an API case for `GET /`, runs it and prints the run. */
fun main(args: Array<String>) {
    // Without an origin argument, the process prints a hint and exits with status 2.
    val origin = args.firstOrNull() ?: run {
        System.err.println("Say the app's origin, for example http://127.0.0.1:8080")
        exitProcess(2)
    }
    val env = System.getenv()
    // When the variables are unset, the data folder defaults to `testpilot-data` and the app
    // folder to the working folder.
    Example(Path.of(env["TESTPILOT_DATA"] ?: "testpilot-data"), Path.of(env["TESTPILOT_APP"] ?: "."), env).use { example ->
        runBlocking {
            // This finds the project named `example` for the app folder or creates it, so repeated
            // runs reuse one project.
            val project = example.project()
            val case = example.pilot.save(
                project.id,
                TestCaseRequest(
                    title = "GET /",
                    origin = origin,
                    steps = listOf(TestStepRequest(name = "Home", method = "GET", path = "/", expect = TestExpectRequest(status = 200))),
                ),
            )
            // Runs the case just saved, by the id that `save` returned.
            val run = example.pilot.run(case.id)
            // Prints the run as indented JSON through the shared mapper.
            println(Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(run))
        }
    }
}
