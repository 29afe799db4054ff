package com.altatix.testpilot

import com.altatix.automator.api.ApiCaseFinished
import com.altatix.automator.api.ApiRunner
import com.altatix.automator.site.Origins
import com.altatix.automator.spec.SpecRun
import com.altatix.automator.web.SignInException
import com.altatix.client.request.TestCaseRequest
import com.altatix.client.request.TestPlanEditRequest
import com.altatix.client.request.TestScenarioMessage
import com.altatix.client.request.TestScenarioRequest
import com.altatix.client.request.TestWebStep
import com.altatix.client.response.TestCaseResponse
import com.altatix.client.response.TestDiagnosisResponse
import com.altatix.client.response.TestProjectResponse
import com.altatix.client.response.TestRunResponse
import com.altatix.client.response.TestScenarioResponse
import com.altatix.client.response.TestStepResultResponse
import com.altatix.notification.FailureReason
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import com.altatix.testpilot.facts.CodeFacts
import com.altatix.testpilot.facts.Diagnosis
import com.altatix.testpilot.facts.FieldValues
import com.altatix.testpilot.project.within
import com.altatix.testpilot.scenario.ApiContract
import com.altatix.testpilot.scenario.ApiEndpoint
import com.altatix.testpilot.scenario.AppSource
import com.altatix.testpilot.scenario.RouteMatch
import com.altatix.testpilot.scenario.ScenarioBrief
import com.altatix.testpilot.scenario.ScenarioDrafter
import com.altatix.testpilot.scenario.ScenarioSources
import com.altatix.testpilot.spec.SpecCheck
import com.altatix.testpilot.store.SqliteTestPilotStore
import com.altatix.testpilot.store.TestPilotStore
import com.altatix.testpilot.testagent.SpecChatRunner
import com.altatix.testpilot.web.CodeBehind
import com.altatix.testpilot.web.WebRun
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Runs API and web test cases against the tested app.
 */
public class DefaultTestPilot(
        private val store: TestPilotStore,
        private val apiTests: ApiTesting = ApiTesting(),
        private val webTests: WebTesting = WebTesting(),
        private val app: TestedApp = TestedApp(),
        private val notifier: Notifier = Notifier.NONE,
        private val now: () -> Long = { System.currentTimeMillis() },
        private val keepRuns: Int = KEEP_RUNS,
) : TestPilot {

        private val apiHeaders = ConcurrentHashMap<String, Pair<String, String>>()
        // Null when the app has no source. Then every case reports no stale files and rechecked
        // does nothing.
        private val facts = app.source?.let { CodeFacts(it) }
        // Caps concurrent browser sessions at MAX_BROWSERS.
        private val browsers = Semaphore(MAX_BROWSERS)
        private val runs = StoppableRuns()

        internal val runsGoing = MutableStateFlow<Map<String, TestRunResponse>>(emptyMap())

        // A read-only view, so only this class can change runsGoing.
        override val live: StateFlow<Map<String, TestRunResponse>> = runsGoing

        /** The platform runner that works through one kind of test. */
        internal interface KindRunner {
                /** Runs one case once. */
                suspend fun run(case: TestCaseResponse): TestRunResponse
                /** Replays one case's every example. */
                suspend fun replays(case: TestCaseResponse, started: String?): List<TestRunResponse>
                /** Writes a planned case. */
                suspend fun write(case: TestCaseResponse)
        }

        private val webRunner =
                object : KindRunner {
                        override suspend fun run(case: TestCaseResponse) = web(case)

                        override suspend fun replays(case: TestCaseResponse, started: String?) =
                                this@DefaultTestPilot.replays(case, started)

                        override suspend fun write(case: TestCaseResponse) = writeWeb(case)
                }
        private val apiRunner =
                object : KindRunner {
                        override suspend fun run(case: TestCaseResponse) =
                                execute(case.id, case.project, case.definition).also { run -> io { store.putRun(run, keepRuns) } }

                        override suspend fun replays(case: TestCaseResponse, started: String?) =
                                List(Proofs.RUNS) { runOnce(case.id, case.project, case.definition) }

                        override suspend fun write(case: TestCaseResponse) = writeApi(case)
                }

        override suspend fun cases(project: String): List<TestCaseResponse> {
                known(project)
                val cases = io {
                        store.cases(project).map {
                                // A limit of one gives at most one run, and lastRun stays null for
                                // a case never run.
                                it.copy(lastRun = store.runs(it.id, 1).firstOrNull())
                        }
                }
                // Hash every source file of every case in one pass.
                val hashes = facts?.hashes(cases.flatMap { it.definition.sources.keys }) ?: emptyMap()
                // A file missing from the shared hash map counts as stale, because its recorded
                // hash never equals null.
                return cases.map { it.copy(stale = stale(it.definition, hashes)) }
        }

        override suspend fun case(id: String): TestCaseResponse =
                io { found(id).copy(lastRun = store.runs(id, 1).firstOrNull()) }.let { it.copy(stale = stale(it.definition)) }

        /** What a case depends on that has changed, one path per file that now differs. */
        private suspend fun stale(definition: TestCaseRequest): List<String> =
                if (facts == null || definition.sources.isEmpty()) emptyList()
                else stale(definition, facts.hashes(definition.sources.keys))

        /** The sorted source files whose recorded hash differs from the current one. */
        private fun stale(definition: TestCaseRequest, now: Map<String, String>): List<String> =
                if (facts == null) emptyList()
                else definition.sources.filter { (file, hash) -> now[file] != hash }.keys.sorted()

        /** Stores the current source hashes on a case whose sources have changed. */
        private suspend fun rechecked(id: String) {
                val code = facts ?: return
                val case = io { found(id) }
                // Writes only when some file differs, so an unchanged case keeps its updatedAt.
                if (stale(case.definition).isEmpty()) return
                // Fresh hashes replace the recorded map, so the case stops reporting these files
                // as stale.
                val hashes = code.hashes(case.definition.sources.keys)
                io {
                        store.putCase(
                                case.copy(
                                        definition = case.definition.copy(sources = hashes),
                                        updatedAt = this.now(),
                                )
                        )
                }
        }

        override suspend fun save(project: String, definition: TestCaseRequest, id: String?): TestCaseResponse {
                known(project)
                refuseUnrunnable(definition)
                return io {
                        val old = id?.let { found(it) }
                        // The project check comes before any write, so a refused move leaves the stored case
                        // untouched.
                        if (old != null && old.project != project) {
                                throw TestPilotException(409, "A case cannot move to another project.")
                        }
                        val time = now()
                        val saved =
                                TestCaseResponse(
                                        id = old?.id ?: UUID.randomUUID().toString(),
                                        project = project,
                                        definition = definition,
                                        createdAt = old?.createdAt ?: time,
                                        updatedAt = time,
                                )
                        store.putCase(saved)
                        // The stored case carries no latest run. Only the returned copy has it, taken from at
                        // most one run.
                        saved.copy(lastRun = store.runs(saved.id, 1).firstOrNull())
                }
        }

        override suspend fun editPlan(project: String, edit: TestPlanEditRequest): List<TestCaseResponse> {
                known(project)
                // Every saved definition is checked before any store write, so one bad case rejects the
                // whole edit. An untitled case is named by its 1-based position, as "Test 2".
                val problems =
                        edit.saved.flatMapIndexed { index, case -> TestCases.problems(case.definition).map { problem ->
                                        "“${case.definition.title.ifBlank { "Test ${index + 1}" }}”: $problem"
                                } }
                if (problems.isNotEmpty()) {
                        throw TestPilotException(422, problems.joinToString(" "))
                }
                io {
                        // An id that is both saved and removed is looked up once. Every id must exist and
                        // belong to this project before anything is written.
                        val old =
                                edit.saved.mapNotNull { it.id }.plus(edit.removed).distinct()
                                        .associateWith { store.case(it) }
                        old.forEach { (id, case) ->
                                if (case == null) throw TestPilotException(404, "There is no test case $id.")
                                if (case.project != project) throw TestPilotException(409, "A test cannot move to another project.")
                        }
                        // Each case gets time + index, so list order survives in the timestamps: at time 1000,
                        // three saved cases get 1000, 1001 and 1002.
                        val time = now()
                        edit.saved.forEachIndexed { index, next ->
                                val prior = next.id?.let { old.getValue(it) }
                                // A new case never counts as changed. Only a different intents list on an existing
                                // case does, and that also clears its proof.
                                val changed = prior != null && prior.definition.intents != next.definition.intents
                                val cited =
                                        next.definition.copy(
                                                basis = TestCases.rebased(prior?.definition, next.definition),
                                        )
                                // A changed plan drops the derived steps along with the old proof.
                                val durable = if (changed) cited.copy(steps = emptyList(), web = emptyList()) else cited
                                store.putCase(
                                        TestCaseResponse(
                                                id = prior?.id ?: UUID.randomUUID().toString(),
                                                project = project,
                                                definition = durable,
                                                createdAt = prior?.createdAt ?: (time + index),
                                                updatedAt = time + index,
                                                proof = if (prior?.proof == null || changed) null else prior.proof,
                                        ),
                                )
                        }
                        // Removal runs after the saves, so an id listed both as saved and as removed ends up
                        // deleted.
                        edit.removed.forEach(store::deleteCase)
                }
                return cases(project)
        }

        override suspend fun delete(id: String) = io { found(id); store.deleteCase(id) }

        /**
         * Going through runs lets stop(id) act on this call.
         */
        override suspend fun run(id: String) = runs.run(id) { runNow(id) }

        private suspend fun runNow(id: String): TestRunResponse {
                val case = io { found(id) }
                return runner(case.definition.kind).run(case)
        }

        /**
         * Any kind other than "web" goes to the API runner.
         */
        private fun runner(kind: String): KindRunner = if (kind == "web") webRunner else apiRunner

        override suspend fun stop(id: String) = runs.stop(id)

        /** Proves the case as a stoppable run, then returns the case as stored. */
        override suspend fun prove(id: String): TestCaseResponse =
                runs.run(id) {
                        proveNow(id)
                        // Read after proving, so the returned case carries the new proof.
                        case(id)
                }

        /** Replays a case's every example against the app, keeps the runs, and stores the proof on the case. */
        internal suspend fun proveNow(id: String) {
                val response = io { found(id) }
                val entry = response.definition
                // Planned cases and unrunnable ones are refused before a task is begun, so a refusal never
                // announces a run.
                if (TestCases.planned(entry)) throw TestPilotException(409, "This test is planned: write it first.")
                refuseUnrunnable(entry)
                val task = notifier.begin(Work("test-run", """Proof of “${entry.title}”""", folder(response.project)))
                val proof =
                        try {
                                // The app is started inside the try, so a start that throws marks the task failed.
                                val started = app.starter.ready(folder(response.project), entry.origin, entry.runner)
                                val replays =
                                        runner(entry.kind).replays(response, started).map { it.copy(replayed = true) }
                                val proof = Proofs.of(replays, now())
                                io {
                                        // Every replay is stored, and keepRuns goes with each so the store can bound
                                        // the runs it keeps.
                                        replays.forEach { store.putRun(it, keepRuns) }
                                        // Read again before the write, so an edit made while the case proved is kept.
                                        store.putCase(found(id).copy(proof = proof))
                                }
                                task.done(Proofs.summary(proof))
                                proof
                        } catch (e: CancellationException) {
                                task.cancelled()
                                throw e
                        } catch (e: InterruptedException) {
                                task.cancelled()
                                throw e
                        } catch (e: Throwable) {
                                task.failed(FailureReason.of(e))
                                throw e
                        }
                // Only a proven case is rechecked, and only after its proof is stored.
                if (proof.proven) rechecked(id)
        }

        /** Runs one unsaved definition once. */
        override suspend fun tryRun(project: String, definition: TestCaseRequest): TestRunResponse {
                known(project)
                refuseUnrunnable(definition)
                return execute(caseId = null, project, definition)
        }

        override suspend fun draft(project: String, scenario: TestScenarioRequest): TestScenarioResponse {
                val owner = known(project)
                val source = app.source?.within(owner.path)
                val drafter = apiTests.drafter
                        ?: throw TestPilotException(503, "Drafting a test from a scenario is not set up in this app.")
                val asked = scenario.messages.lastOrNull()
                if (asked == null || asked.role != "person" || asked.text.isBlank()
                ) throw TestPilotException(400, "Say what the test should do.")
                if (scenario.messages.size > 40)
                        throw TestPilotException(400, "The conversation is too long; start a new test.")
                // The origin must be a loopback address. Any rejection becomes a 422, with an empty
                // message if the cause has none.
                runCatching {
                        Origins.requireLoopback(scenario.origin)
                }.exceptionOrNull()?.let {
                        throw TestPilotException(422, it.message ?: "")
                }

                // Pin each drafted test to the scenario's origin.
                val pinned: (TestCaseRequest) -> TestCaseRequest = { draftCase(scenario, it) }

                val work = Work("test-draft", "Test draft", owner.root)
                val step = notifier.begin(work)
                try {
                        val described = app.contract(project)
                        val declared = source?.endpoints().orEmpty()
                        // When a contract is described, its endpoints are combined with those found in source.
                        // Otherwise only source endpoints are used.
                        val endpoints = described?.with(declared) ?: declared

                        // Only the person's messages, joined by spaces, drive endpoint ranking.
                        val message = scenario.messages.filter {
                                it.role == "person"
                        }.joinToString(" ") { messageText(it) }
                        val ranked = ScenarioSources.ranked(endpoints, message)
                        val excerpts = source?.let { code -> ScenarioSources.excerpts(ranked) { path -> code.read(path) } }
                                .orEmpty()
                        val documentation = described?.let { documented(it, ranked) }.orEmpty()

                        // The brief holds at most 150 ranked endpoints, while the response reports the full
                        // endpoint count.
                        val first = ScenarioBrief(
                                origin = scenario.origin,
                                messages = scenario.messages,
                                endpoints = ranked.take(ScenarioSources.MAX_ENDPOINTS),
                                excerpts = excerpts,
                                current = scenario.current,
                                documentedBy = described?.source,
                                documented = documentation,
                        )
                        var answer = drafter.run(first)
                        var definition = answer.definition?.let(pinned)

                        // One chance to correct our own draft; a second failure is returned as-is.
                        var problems = definition?.let(TestCases::problems).orEmpty()
                        if (definition != null && problems.isNotEmpty()) {
                                val retry = first.copy(current = definition, problems = problems)
                                answer = drafter.run(retry)
                                // If the retry returns no definition, the first draft is kept, and its problems
                                // are checked again so the response matches the draft it carries.
                                definition = answer.definition?.let(pinned) ?: definition
                                problems = TestCases.problems(definition)
                        }

                        // Only a draft with no problems gets the scenario's runner as a default and is run.
                        // Otherwise the raw draft goes back with its problems.
                        val valid = if (definition == null || problems.isNotEmpty()) null
                                else definition.copy(runner = definition.runner ?: scenario.runner)
                        val run = valid?.let {
                                try {
                                        runOnce(null, project, it)
                                } catch (failure: TestPilotException) {
                                        // Keep the draft and say why it did not run.
                                        problems = listOf(failure.message)
                                        null
                                }
                        }
                        val response = TestScenarioResponse(
                                reply = answer.reply,
                                definition = valid ?: definition,
                                run = run,
                                problems = problems,
                                endpoints = endpoints.size,
                        )
                        step.done(drafted(response))
                        return response
                } catch (failure: Throwable) {
                        // Cancellation and interruption mark the step cancelled rather than failed. Either way
                        // the exception is rethrown.
                        when (failure) {
                                is CancellationException, is InterruptedException -> step.cancelled()
                                else -> step.failed(FailureReason.of(failure))
                        }
                        throw failure
                }
        }

        /**
         * The write runs inside runs.run(id), keyed by the case id.
         */
        override suspend fun write(id: String): TestCaseResponse = runs.run(id) { writeNow(id) }

        /** [write] without the in-flight reservation. */
        private suspend fun writeNow(id: String): TestCaseResponse {
                val response = io { found(id) }
                // Only planned cases can be written; anything else is rejected with 409.
                if (!TestCases.planned(response.definition)) throw TestPilotException(409, "This test is already written.")
                runner(response.definition.kind).write(response)
                // Returns the case as read after writing, not the response fetched before it.
                return case(response.id)
        }

        override suspend fun runs(id: String): List<TestRunResponse> = io {
                found(id)
                // At most keepRuns runs are returned.
                store.runs(id, limit = keepRuns)
        }

        override fun close() {
                // In-flight runs are closed before the store.
                runs.close()
                store.close()
        }

        /** Runs [definition] once for [caseId], reporting its progress, completion or failure under the project's folder. */
        internal suspend fun execute(caseId: String?, project: String, definition: TestCaseRequest): TestRunResponse {
                val title = "Test “${definition.title}”"
                val running = notifier.begin(Work("test-run", title, folder = folder(project)))
                try {
                        val result = runOnce(caseId, project, definition)
                        running.done(TestCases.summary(result))
                        return result
                } catch (cancelled: CancellationException) {
                        running.cancelled()
                        throw cancelled
                } catch (cancelled: InterruptedException) {
                        running.cancelled()
                        throw cancelled
                } catch (failed: Throwable) {
                        running.failed(FailureReason.of(failed))
                        throw failed
                }
        }

        /**
         * Writes a planned API case: its title and intents are drafted as a scenario, and the
         * drafted steps are kept on the case when they can run.
         */
        private suspend fun writeApi(case: TestCaseResponse) {
                val definition = case.definition
                val asked = TestScenarioMessage("person", (listOf(definition.title) + definition.intents).joinToString("\n"))
                val drafted = draft(case.project, TestScenarioRequest(listOf(asked), definition.origin, definition, definition.runner))
                val written = drafted.definition?.takeIf { drafted.problems.isEmpty() && it.steps.isNotEmpty() }
                        ?: throw TestPilotException(422, drafted.problems.firstOrNull() ?: "The draft has no steps: ${drafted.reply}")
                io {
                        // Read again before the write, so an edit made while the case was drafted is kept.
                        val current = found(case.id)
                        store.putCase(
                                current.copy(
                                        definition = current.definition.copy(steps = written.steps, headers = written.headers),
                                        updatedAt = now(),
                                )
                        )
                }
        }

        /**
         * Writes a planned web case by running it with the writer, which keeps the steps of a run
         * that passes, then proves what was written.
         */
        private suspend fun writeWeb(case: TestCaseResponse) {
                web(case)
                // A run that wrote no steps leaves the case planned, with nothing to prove.
                if (!TestCases.planned(io { found(case.id) }.definition)) proveNow(case.id)
        }

        /**
         * One attempt: start it, sign in where we have a reason to, run the case.
         *
         * The app is started first so it's up.
         */
        suspend fun runOnce(caseId: String?, project: String, definition: TestCaseRequest): TestRunResponse {
                // The app is started before access is looked up, so every path below, refused ones
                // included, reports the same started value.
                val started = app.starter.ready(folder(project), definition.origin, definition.runner)
                val access = app.access(project, definition.origin)

                // An API token takes its own sign-in path.
                val api = access?.api
                if (access != null && api != null) return apiSignedIn(caseId, project, definition, started, access.origin, api)

                // An account but no kept session file: sign in first, and a failed sign-in ends the run.
                if (access != null && access.account != null && !io { Files.isRegularFile(access.session) }) {
                        // refreshed gives back a reason text when sign-in fails and null when it worked, so
                        // any value here ends the run as refused.
                        refreshed(access)?.let {
                                return refused(caseId, project, definition, started, it)
                        }
                }

                // Every result carries the started value from the readiness step, on the first try and on
                // the retry alike.
                val run = apiOnce(caseId, project, definition, access).copy(startedBy = started)

                // A 401 may mean the kept sign-in is spent: sign in again with the account we hold and
                // run once more; without an account, or when the sign-in fails, the run is refused.
                if (access == null || !turnedAway(definition, run)) return run

                val reason = if (access.account == null) {
                        "The app answered 401: it does not take the kept sign-in any more. Sign in again in Set up, or give a test account there so runs sign themselves in."
                } else {
                        refreshed(access)
                }
                if (reason != null) return refused(caseId, project, definition, started, reason)
                val retried = apiOnce(caseId, project, definition, access).copy(startedBy = started)
                // Only one retry is made. A second 401 is refused rather than signing in again.
                if (!turnedAway(definition, retried)) return retried
                return refused(
                        caseId, project, definition, started,
                        "The app answered 401 though " + access.account?.email + " had just signed in: this API may sign in another way than the web app.",
                )
        }

        /**
         * Run on the kept token and, when the api answers 401 and a login is set up, get a fresh
         * token through [apiSignedInHeader] and run once more.
         */
        private suspend fun apiSignedIn(
                caseId: String?,
                project: String,
                definition: TestCaseRequest,
                started: String?,
                origin: String,
                api: ApiAccess,
        ): TestRunResponse {
                val first = try {
                        apiSignedInHeader(project, origin, api, fresh = false)
                } catch (e: SignInException) {
                        // A sign-in failure becomes a refused run, with an empty reason when the exception has
                        // no message.
                        return refused(caseId, project, definition, started, e.message ?: "")
                }
                val run = apiSignedInOnce(caseId, project, definition, started, first)
                if (!turnedAway(definition, run)) return run
                // Without a login there is no way to get another token, so this 401 is final.
                if (api.login == null) {
                        return refused(
                                caseId, project, definition, started,
                                "The API answered 401: it does not take the token in Set up any more (it may have expired). Give a new one there, sign in in the browser again, or sign in through its login endpoint so runs get their own.",
                        )
                }
                val again = try {
                        // fresh = true is used only after the kept token has drawn a 401.
                        apiSignedInHeader(project, origin, api, fresh = true)
                } catch (e: SignInException) {
                        return refused(caseId, project, definition, started, e.message ?: "")
                }
                val retried = apiSignedInOnce(caseId, project, definition, started, again)
                if (!turnedAway(definition, retried)) return retried
                return refused(
                        caseId, project, definition, started,
                        "The API answered 401 with a token just got from POST ${api.auth.loginPath}: it may take the token in another header than ${api.auth.header}.",
                )
        }

        /** Runs an API case once, signed in when the captured session file exists. */
        private suspend fun apiOnce(
                caseId: String?,
                project: String,
                definition: TestCaseRequest,
                captured: TestAccess?,
        ): TestRunResponse {
                // Use a signed-in engine when a session file is there, otherwise the plain one.
                val session = captured?.session?.takeIf { io { Files.isRegularFile(it) } }
                val engine = session?.let { apiTests.signedIn(it) } ?: apiTests.engine
                // The token a signed-in case fetches, supplied per call under "run".
                val environment = mapOf("run" to ApiRunner.given(FieldValues.token()))
                // A case the engine refuses to build is reported as a 422.
                val result =
                        try {
                                // Only the first ApiCaseFinished event is taken, and collection stops there;
                                // events before it are skipped.
                                engine.run(TestCases.api(definition), definition.origin, environment)
                                        .filterIsInstance<ApiCaseFinished>()
                                        .first()
                                        .result
                        } catch (e: IllegalArgumentException) {
                                // Only IllegalArgumentException becomes a 422, with an empty message when it has
                                // none; other exceptions propagate unchanged.
                                throw TestPilotException(422, e.message.orEmpty())
                        }
                return TestCases.response(
                        id = UUID.randomUUID().toString(),
                        caseId = caseId,
                        project = project,
                        definition = definition,
                        result = result,
                )
        }

        /** Whether the run's last step failed on a 401 that the case did not expect. */
        private fun turnedAway(
                definition: TestCaseRequest,
                run: TestRunResponse,
        ): Boolean {
                // A run with no steps never counts as turned away.
                val last = run.steps.lastOrNull() ?: return false
                // A 401 the case expected is what was being tested, not a lapsed sign-in.
                return !last.passed &&
                        last.status == 401 &&
                        definition.steps.getOrNull(last.index)?.expect?.status != 401
        }

        /** Signs in again with the captured access; null on success, otherwise why it failed. */
        private suspend fun refreshed(captured: TestAccess): String? =
                try {
                        apiTests.signIn(captured)
                        null
                } catch (e: SignInException) {
                        // A SignInException message is passed on as is, or empty when it has none.
                        e.message.orEmpty()
                } catch (e: CancellationException) {
                        // Cancellation must be rethrown before the general Exception catch below, or a
                        // cancelled coroutine would be reported as a sign-in failure and keep running.
                        throw e
                } catch (e: Exception) {
                        // Report the first line of the message, or the exception's type if there is none.
                        val reason = e.message?.lineSequence()?.firstOrNull() ?: e::class.simpleName
                        "Could not sign in at ${captured.origin}: $reason"
                }

        /** A case that never reached the application: an error rather than a failure. */
        private fun refused(
                caseId: String?,
                project: String,
                definition: TestCaseRequest,
                startedAt: String?,
                error: String,
        ): TestRunResponse {
                // One reading serves as both start and finish, so a refused run shows zero duration.
                val at = now()
                // stepCount keeps the definition's step count while steps holds the single sign-in entry,
                // e.g. 5 against 1.
                return TestRunResponse(
                        id = UUID.randomUUID().toString(),
                        caseId = caseId,
                        project = project,
                        title = definition.title,
                        origin = definition.origin,
                        state = "error",
                        startedAt = at,
                        endedAt = at,
                        traceId = "",
                        steps =
                                listOf(
                                        // A single failed step stands for the sign-in that did not get through.
                                        TestStepResultResponse(
                                                index = 0,
                                                name = "Sign in",
                                                method = "",
                                                url = definition.origin,
                                                passed = false,
                                                error = error,
                                        ),
                                ),
                        stepCount = definition.steps.size,
                        startedBy = startedAt,
                )
        }

        /**
         * The logged-in header to send for this project, signed in once and kept
         * until a fresh one is asked for.
         */
        private suspend fun apiSignedInHeader(
                project: String,
                origin: String,
                api: ApiAccess,
                fresh: Boolean,
        ): Pair<String, String> {
                // Dropping the kept header makes the lines below sign in again, even if one was kept.
                if (fresh) apiHeaders.remove(project)
                // The check and the store are separate steps, so two callers for one project can both sign in;
                // the header stored later is the one kept.
                apiHeaders[project]?.let { return it }
                val header = apiTests.apiSignIn.header(origin, api)
                apiHeaders[project] = header
                return header
        }

        /**
         * Runs the case once with the logged-in header added, stamped with when
         * it was started.
         */
        private suspend fun apiSignedInOnce(
                caseId: String?,
                project: String,
                definition: TestCaseRequest,
                started: String?,
                header: Pair<String, String>,
        ): TestRunResponse {
                // copy builds a new request, so the definition passed in keeps its own headers.
                val request = definition.copy(headers = definition.headers + header)
                val run = apiOnce(caseId, project, request, null)
                // Overrides whatever startedBy the run came back with, so it carries the start stamp given here.
                return run.copy(startedBy = started)
        }

        /** The case a scenario becomes: an api case bound to the scenario's origin. */
        private fun draftCase(scenario: TestScenarioRequest, definition: TestCaseRequest): TestCaseRequest =
                definition.copy(kind = "api", origin = scenario.origin)

        /** The text of a scenario message. */
        private fun messageText(message: TestScenarioMessage): CharSequence = message.text

        /** Records the latest steps on a watched run. */
        private fun publishSteps(
                watched: Boolean,
                case: TestCaseResponse,
                going: TestRunResponse,
                steps: List<TestStepResultResponse>,
        ) {
                if (watched) {
                        // update may rerun this lambda when another writer changes the map first, so steps recorded
                        // for other cases are not lost. now() can then be read more than once, and endedAt holds the
                        // time of the latest step update rather than when the run finished.
                        runsGoing.update { it + (case.id to going.copy(endedAt = now(), steps = steps)) }
                }
        }

        /** The run a spec finished with. */
        private fun specRunResponse(
                runId: String,
                case: TestCaseResponse,
                definition: TestCaseRequest,
                begun: Long,
                total: Int,
                started: String?,
                state: String,
                steps: List<TestStepResultResponse>,
        ): TestRunResponse =
                TestRunResponse(
                        id = runId,
                        caseId = case.id,
                        project = case.project,
                        title = definition.title,
                        origin = definition.origin,
                        state = state,
                        startedAt = begun,
                        endedAt = now(),
                        traceId = "",
                        steps = steps,
                        stepCount = total,
                        startedBy = started,
                )

        /** The first part of a documented pair. */
        private fun headOf(pair: Pair<String, String>): CharSequence {
                // Destructuring with one name takes only component1, the first of the pair.
                val (said) = pair
                return said
        }

        /**
         * Run a web case, store the run and report progress through the notifier.
         *
         * A planned case gets the code behind it as context; an unplanned case that fails is
         * diagnosed. When the run wrote steps and the case's intents are unchanged, the stored
         * case takes those steps and the source hashes they were written against.
         */
        internal suspend fun web(response: TestCaseResponse): TestRunResponse {
                val definition = response.definition
                refuseUnrunnable(definition)
                val planned = TestCases.planned(definition)
                // Planned cases need a model to write their steps.
                if (planned && webTests.writer == null) {
                        throw TestPilotException(
                                503,
                                "Writing web tests needs a model: turn on AI in Settings.",
                        )
                }
                val label = "Test \u201c${definition.title}\u201d"
                val work = Work("test-run", label, folder(response.project))
                // Progress is opened before the try, and every path through it ends in exactly one of done,
                // cancelled or failed.
                val progress = notifier.begin(work)

                return try {
                        val started = app.starter.ready(folder(response.project), definition.origin, definition.runner)
                        val context = if (planned) codeBehind(definition) else CodeBehind.NONE
                        val (first, provenance) = webOnce(response, started, context, true)

                        // Only a failed run of an unplanned case is diagnosed.
                        val run =
                                if (planned || first.state != "failed") {
                                        first
                                } else {
                                        first.copy(diagnosis = diagnose(definition, first))
                                }
                        io {
                                // If the case was deleted during the run, the block returns here, so the run itself is not
                                // stored either.
                                val current = store.case(response.id) ?: return@io
                                val latest = current.definition
                                // Keep the written steps and the hashes of the code behind them, unless the
                                // case's intents were edited while the run was going.
                                if (provenance != null && TestCases.planned(latest) && latest.intents == definition.intents) {
                                        store.putCase(
                                                current.copy(
                                                        definition = latest.copy(web = provenance, sources = latest.sources + context.hashes),
                                                        updatedAt = now(),
                                                        proof = null,
                                                ),
                                        )
                                }
                                store.putRun(run, keepRuns)
                        }
                        progress.done(TestCases.summary(run))
                        run
                } catch (cancel: CancellationException) {
                        progress.cancelled()
                        throw cancel
                } catch (cancel: InterruptedException) {
                        progress.cancelled()
                        throw cancel
                } catch (cause: Throwable) {
                        progress.failed(FailureReason.of(cause))
                        throw cause
                }
        }

        // Run one web test case: open a page, plan or replay its steps, report every step, close the page.
        internal suspend fun webOnce(
                response: TestCaseResponse,
                started: String?,
                behind: CodeBehind,
                watched: Boolean,
        ): Pair<TestRunResponse, List<TestWebStep>?> = browsers.withPermit {
                val definition = response.definition
                // A spec case still holds a browser permit but skips the page flow, so it never appears in
                // runsGoing and returns no written steps.
                definition.spec?.let { spec -> return@withPermit specOnce(response, spec, started, watched) to null }
                val planned = TestCases.planned(definition)
                val runId = UUID.randomUUID().toString()
                val pictures = webTests.pictures ?: Files.createTempDirectory("testpilot")
                // Each run gets its own folder under runs, keyed by runId.
                val folder = pictures.resolve("runs").resolve(runId)
                // Starts at the first screen that is a path, else the root.
                val start = definition.screens.firstOrNull { it.startsWith("/") } ?: "/"
                // Taken before the page opens, so open and sign-in time count toward the run, including
                // the failed one below.
                val begun = now()
                val page = try {
                        webTests.openPage(definition.origin, start, folder, app.access(response.project, definition.origin))
                } catch (e: IllegalArgumentException) {
                        // Bad input to openPage becomes a 422 failure instead of an "error" run record.
                        throw TestPilotException(422, e.message.orEmpty())
                } catch (e: CancellationException) {
                        // cancellation must propagate — the catch below would otherwise eat it and return an
                        // "error" record instead
                        throw e
                } catch (e: Exception) {
                        // a sign-in failure keeps its own message; anything else reports the first non-blank
                        // line of its message, or the exception's class name
                        val why = when (e) {
                                is SignInException -> e.message
                                else -> e.message?.lineSequence()
                                        ?.firstOrNull { it.isNotBlank() }
                                        ?.removePrefix("Error: ")?.take(300) ?: e::class.simpleName
                        }
                        val opened = TestStepResultResponse(
                                0, if (e is SignInException) "Sign in" else "Open $start in Chrome", "navigate",
                                "${definition.origin}$start", false,
                                error = if (e is SignInException) why
                                else "Could not open the app: " + why,
                        )
                        // A page that fails to open yields an "error" run with that single step and no written
                        // steps.
                        return@withPermit TestRunResponse(
                                runId, response.id, response.project, definition.title, definition.origin,
                                "error", begun, now(), "", listOf(opened),
                                stepCount = definition.intents.size.coerceAtLeast(definition.web.size), startedBy = started,
                        ) to null
                }
                // Expected steps are the larger count, e.g. 3 intents and 5 web steps gives 5.
                val going = TestRunResponse(
                        runId, response.id, response.project, definition.title, definition.origin,
                        "running", begun, begun, "", emptyList(),
                        stepCount = definition.intents.size.coerceAtLeast(definition.web.size), startedBy = started,
                )
                if (watched) runsGoing.update { it + (response.id to going) }
                val told: (List<TestStepResultResponse>) -> Unit =
                        { saved -> publishSteps(watched, response, going, saved) }
                val (state, results, written) = try {
                        // use closes the page whether the run finishes, fails or is cancelled.
                        page.use {
                                // Planned runs need webTests.writer set; a null writer throws here.
                                if (planned) WebRun.write(
                                        it, definition, webTests.writer!!, runId, behind.excerpts,
                                        told, behind.facts,
                                )
                                else WebRun.replay(it, definition, runId, told)
                        }
                } finally {
                        // the "running" entry must clear even when the run fails or is cancelled
                        if (watched) runsGoing.update { it - response.id }
                }
                // A planned run counts the steps it actually produced; a replay counts the stored web
                // steps.
                return@withPermit TestRunResponse(
                        runId, response.id, response.project, definition.title, definition.origin,
                        state, begun, now(), "", results,
                        stepCount = if (planned) results.size else definition.web.size, startedBy = started,
                ) to written
        }

        /**
         * Returns null unless code facts are supplied, some step failed, and that step names a file.
         */
        private suspend fun diagnose(definition: TestCaseRequest, run: TestRunResponse): TestDiagnosisResponse? {
                val code = facts ?: return null
                // Run results and the definition's web steps are matched by position, so the first failed
                // result picks the web step to diagnose; if that index is past the definition's steps,
                // there is no diagnosis.
                val failed = run.steps.indexOfFirst { !it.passed }
                if (failed < 0) return null
                val step = definition.web.getOrNull(failed) ?: return null
                val file = step.fact?.file ?: return null
                val facts = code.of(file)
                return Diagnosis.of(failed, step, facts?.facts)
        }

        /**
         * Run one spec once and report it.
         *
         * * **watched** — whether this run should appear in [runsGoing]
         *   so a reader can watch it progress live.
         */
        private suspend fun specOnce(
                response: TestCaseResponse,
                spec: String,
                started: String?,
                watched: Boolean,
        ): TestRunResponse {
                val definition = response.definition
                val runId = UUID.randomUUID().toString()
                val begun = now()
                val totalSteps = SpecCheck.steps(spec).size
                // Duration is measured afresh on every call, so each live snapshot shows the elapsed time
                // so far; total comes from the spec text, letting a watcher compare steps done against
                // steps expected.
                fun snapshot(status: String, steps: List<TestStepResultResponse>) =
                        specRunResponse(runId, response, definition, begun, totalSteps, started, status, steps)
                // Without a runner the run ends here as an error, before any access is requested or any
                // watched entry is added.
                val runner = webTests.specs
                        ?: return snapshot("error", listOf(
                                TestStepResultResponse(
                                        index = 0, name = "Run the test", method = "spec",
                                        url = definition.origin, passed = false,
                                        error = "Tests kept as code cannot run here: Playwright's runner is not set up.",
                                ),
                        ))
                val access = app.access(response.project, definition.origin)
                val steps = mutableListOf<TestStepResultResponse>()
                val errored = Ref.ObjectRef<String?>()
                // Starts as "error" so a runner whose event stream ends without an Ended event reports
                // the run as errored, not passed.
                val outcome = Ref.ObjectRef<String>().apply { element = "error" }
                // Watch this run live, so the studio can show it progressing (step by step) rather than appearing
                // all at once when it finishes. The map entry is added now and removed when the run settles.
                if (watched) runsGoing.update { it + (response.id to snapshot("running", emptyList())) }
                try {
                        // Use the stored session only if there is one and its file still exists.
                        val session = access?.session?.takeIf { Files.exists(it) }
                        runner(
                                SpecRun(
                                        spec = spec,
                                        origin = definition.origin,
                                        session = session,
                                ),
                        ).collect(SpecEventCollector(steps, definition, watched, this, errored, outcome, response, ::snapshot))
                } finally {
                        // Whatever happens, the run is over: it leaves the watched set.
                        if (watched) runsGoing.update { it - response.id }
                }
                // Only a non-passed outcome can add a row, and only when no failed step exists, so a
                // failing run always shows at least one failed step.
                if (outcome.element != "passed") {
                        // A run that did not pass but recorded no failed step still gets one failed row.
                        if (steps.none { !it.passed }) {
                                steps += TestStepResultResponse(
                                        index = steps.size,
                                        name = "Run the test",
                                        method = "spec",
                                        url = definition.origin,
                                        passed = false,
                                        error = errored.element ?: "The test did not pass.",
                                )
                        }
                }
                return snapshot(outcome.element, steps.toList())
        }

        override suspend fun picture(runId: String, name: String): Path? = io {
                (webTests.pictures?.resolve("runs")?.resolve(runId)?.resolve(name)?.takeIf {
                        // Null when there is no pictures folder, when runId or name falls outside the ID or
                        // PICTURE pattern, or when no such file exists.
                        runId.matches(ID) && name.matches(PICTURE) && Files.isRegularFile(it)
                })
        }

        private suspend fun codeBehind(definition: TestCaseRequest): CodeBehind {
                val code = app.source ?: return CodeBehind.NONE
                // Each seed route opens the page that implements it.
                val pages = runCatching { code.pages() }.getOrDefault(emptyList())
                val matches =
                        definition.screens
                                .filter { it.startsWith("/") }
                                .mapNotNull { RouteMatch.find(it, pages) }
                val opened =
                        matches
                                .associate { it.file to listOf(it.line) }
                val implementing =
                        opened.keys.map { file ->
                                ApiEndpoint(
                                        method = "",
                                        path = "",
                                        file = file,
                                        line = opened.getValue(file).first(),
                                        framework = "",
                                )
                        }
                // Only the first four excerpts are kept.
                val reading = ScenarioSources.excerpts(implementing) { path -> code.read(path) }.take(4)
                val read =
                        if (facts == null) {
                                emptyList()
                        } else {
                                val locations = definition.basis.mapNotNull { it.fact?.file }
                                facts.around(opened.keys + locations)
                        }
                return CodeBehind(reading, read)
        }

        // Documented endpoints as "METHOD path: doc" within a 30,000-character budget; the rest
        // is only counted and listed.
        private fun documented(
                docs: ApiContract,
                ranked: List<ApiEndpoint>,
        ): List<String> {
                val available =
                        ranked.mapNotNull { endpoint ->
                                val text = docs.of(endpoint) ?: return@mapNotNull null
                                ("${endpoint.method.uppercase()} ${endpoint.path}" to text)
                        }
                val budget = 30_000
                var spent = 0
                // Whole entries only.
                val fits =
                        available.takeWhile { (head, body) ->
                                (budget - spent - head.length - body.length >= 0).also { spent += head.length + body.length }
                        }
                val left = available.drop(fits.size)
                val documented = fits.map { (head, body) -> "$head: $body" }
                val more =
                        left.takeIf(List<Pair<String, String>>::isNotEmpty)?.let {
                                "(${it.size} more documented, less like the scenario, not shown here: " +
                                        it.joinToString { headOf(it) } + ")"
                        }
                return buildList {
                        addAll(documented)
                        more?.let(::add)
                }
        }

        // Reports the drafted run, or else the first reason the draft cannot run, or else the reply.
        private fun drafted(answer: TestScenarioResponse): String {
                val run = answer.run
                return when {
                        // A draft that has a run is reported first, even when problems are also present.
                        run != null -> "Drafted “${answer.definition?.title}”. ${TestCases.summary(run)}"
                        answer.problems.isNotEmpty() -> "The draft cannot run yet: ${answer.problems.first()}"
                        else -> answer.reply
                }
        }

        internal fun refuseUnrunnable(definition: TestCaseRequest) {
                val problems = TestCases.problems(definition)
                if (problems.isNotEmpty()) {
                        throw TestPilotException(422, problems.joinToString(" "))
                }
        }

        private fun found(id: String): TestCaseResponse =
                store.case(id) ?: throw TestPilotException(404, "There is no test case $id.")

        private suspend fun known(id: String): TestProjectResponse = app.projects(id)

        private suspend fun folder(id: String): String = app.projects(id).root

        /**
         * Blocking work runs on the IO dispatcher, and cancelling the coroutine interrupts the thread.
         */
        internal suspend fun <T> io(block: () -> T): T = runInterruptible(Dispatchers.IO) { block() }

        public companion object {
                /** How many runs each case keeps; older ones are pruned as new ones are stored. */
                public const val KEEP_RUNS: Int = 20

                /** How many browsers run cases at once: enough for one proof's replays to run together. */
                public const val MAX_BROWSERS: Int = Proofs.RUNS

                /** Error texts of a spec run that mean the app under test could not be reached: the chats' list. */
                internal val SPEC_UNREACHED = SpecChatRunner.UNREACHED

                /** A run id: a UUID. */
                private val ID = Regex("[0-9a-f-]{36}")

                /** A picture's file name: a single path segment that does not start with a dot. */
                private val PICTURE = Regex("[A-Za-z0-9_-][A-Za-z0-9._-]*")

                /**
                 * A test pilot whose store lives in `dataDir`. The scenario drafter, the app source
                 * and the browser's parts are optional.
                 */
                public fun create(
                        dataDir: Path,
                        notifier: Notifier = Notifier.NONE,
                        drafter: ScenarioDrafter? = null,
                        source: AppSource? = null,
                        starter: AppStarter = AppStarter.NONE,
                        webTests: WebTesting = WebTesting(),
                ): DefaultTestPilot =
                        DefaultTestPilot(
                                store = SqliteTestPilotStore.open(dataDir),
                                apiTests = ApiTesting(drafter = drafter),
                                webTests = webTests,
                                app = TestedApp(starter = starter, source = source),
                                notifier = notifier,
                        )
        }
}
