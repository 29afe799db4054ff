/*
 * Runs at most one API explore per project in a background coroutine scope, and tracks each run in
 * two maps keyed by project: a live map of responses and a map of jobs. start checks for an agent,
 * picks the API target from the project's set-up and claims the project in jobs before its lazy
 * job runs. explore builds the operations, caller, brief and code, runs the agent, and folds the
 * agent's events into the live entry through change. Its finally settles every run without
 * cancellation, and keep stores the run, deletes folders of explores the store drops and reports
 * found use cases to the listener. The readers (stream, last, list, get, bodies) prefer the live
 * entry and otherwise read the store.
 */
package com.altatix.testpilot.apiexplore

import com.altatix.ai.session.FileTools
import com.altatix.ai.session.SessionEnd
import com.altatix.automator.api.ApiTransport
import com.altatix.automator.api.PlaywrightApiTransport
import com.altatix.client.Json
import com.altatix.client.request.TestApiExploreRequest
import com.altatix.client.response.TestApiCallBodies
import com.altatix.client.response.TestApiExploreResponse
import com.altatix.client.response.TestTarget
import com.altatix.client.response.TestUseCaseSighting
import com.altatix.notification.FailureReason
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import com.altatix.testpilot.ApiSignIn
import com.altatix.testpilot.TestAccess
import com.altatix.testpilot.TestPilotException
import com.altatix.testpilot.agent.TestPilotAgent
import com.altatix.testpilot.agent.TestPilotAgents
import com.altatix.testpilot.facts.FieldValues
import com.altatix.testpilot.project.ProjectFolders
import com.altatix.testpilot.project.Projects
import com.altatix.testpilot.setup.ProjectSetup
import com.altatix.testpilot.store.TestPilotStore
import com.altatix.testpilot.usecase.ApiUseCaseKey
import com.altatix.testpilot.usecase.ExploreListener
import com.altatix.testpilot.usecase.FoundUseCase
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update

/**
 * Explores a project's API: an agent reads the operations the API describes, calls them, and
 * records the use cases it finds. Web apps are explored from Explore's screens instead.
 */
class DefaultApiExplores(
    private val store: TestPilotStore,
    private val folders: ProjectFolders,
    private val projects: Projects,
    private val setup: ProjectSetup,
    private val agents: TestPilotAgents,
    private val files: suspend () -> List<String>,
    private val read: suspend (String) -> String?,
    private val notifier: Notifier = Notifier.NONE,
    private val transport: (Path?) -> ApiTransport = { PlaywrightApiTransport(it) },
    internal val apiSignIn: ApiSignIn = ApiSignIn(),
    private val now: () -> Long = { System.currentTimeMillis() },
    private val listener: () -> ExploreListener = { ExploreListener.NONE },
) : ApiExplores {

    override suspend fun start(
        project: String,
        request: TestApiExploreRequest,
    ): TestApiExploreResponse {
        val owner = projects.get(project)
        val agent = agents.apiExplorer()
            ?: throw TestPilotException(
                409,
                "Exploring an API needs a model: set one up in Settings.",
            )
        // This early refusal is only a quick check, since two concurrent starts can both pass it;
        // the compute further down decides between them.
        val running = jobs[project]
        if (running != null && running.isActive) {
            throw TestPilotException(409, "An API explore of this project is already going on: stop it first.")
        }

        val kept = setup.setup(project)
        val binding = request.target
        // With a requested target, the target with that id is taken whatever its kind, so the kind
        // check below can refuse it. Without one, the first target of kind "api" is taken and that
        // check never fires.
        val api = if (binding != null) {
            kept.targets.firstOrNull { it.id == binding }
                ?: throw TestPilotException(404, "Set up has no target $binding.")
        } else {
            kept.targets.firstOrNull { it.kind == "api" }
                ?: throw TestPilotException(409, "Set up has no API: add one with its address.")
        }
        if (api.kind != "api") {
            throw TestPilotException(409, "${api.name} is a web app: explore it from Explore's screens.")
        }

        // The random id names the explore's folder, and change uses it to find the run's live
        // entry.
        val start = TestApiExploreResponse(
            id = UUID.randomUUID().toString(),
            project = project,
            target = api.id,
            targetName = api.name,
            origin = api.origin,
            status = "starting",
            startedAt = now(),
            detail = "Reading ${api.name}'s description",
            writes = request.writes,
        )
        // The project is claimed at once: of two starts that both passed the check above, only
        // one launches.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            startExplore(this@DefaultApiExplores, owner, start, api, agent)
        }
        // compute is atomic for the key and keeps any job that has not completed. A claimed job
        // that has not started is inactive but also not completed, so it still blocks a rival
        // start. The losing start cancels its own lazy job, which never ran.
        if (jobs.compute(project) { _, running -> if (running != null && !running.isCompleted) running else job } !== job) {
            job.cancel()
            throw TestPilotException(409, "An API explore of this project is already going on: stop it first.")
        }
        // The live entry is published before the job starts, so change calls made from the job
        // find an entry with a matching id.
        live.update { it + (project to start) }
        job.start()
        return start
    }

    override suspend fun stop(project: String) {
        // The call waits for the job to finish, finally included; without a job it does nothing.
        jobs[project]?.cancelAndJoin()
    }

    override fun stream(project: String): Flow<TestApiExploreResponse?> = flow {
        // The newest stored explore is read only when nothing is live, and is handed on as a
        // fallback; distinctUntilChanged drops repeated equal values.
        val kept = if (live.value[project] == null) io { store.apiExplores(project).firstOrNull() } else null
        emitAll(MappedExploreFlow(live, project, kept))
    }.distinctUntilChanged()

    override suspend fun last(project: String, target: String?): TestApiExploreResponse? {
        val current = live.value[project]
        // The live entry is used only when no target is asked for or it targets the same one.
        // Otherwise the first matching stored explore is returned.
        if (current != null && (target == null || current.target == target)) return current
        return io { store.apiExplores(project) }.firstOrNull { target == null || it.target == target }
    }

    override suspend fun list(project: String): List<TestApiExploreResponse> {
        val current = live.value[project]
        // A live explore that the store already holds is listed once, from live, at the head of
        // the list.
        return listOfNotNull(current) + io { store.apiExplores(project) }.filter { it.id != current?.id }
    }

    override suspend fun get(project: String, id: String): TestApiExploreResponse {
        val current = live.value[project]?.takeIf { it.id == id }
        if (current != null) return current
        // A stored explore of another project gives the same 404 as a missing one.
        return io { store.apiExplore(id) }?.takeIf { it.project == project }
            ?: throw TestPilotException(404, "No API explore $id.")
    }

    override suspend fun bodies(project: String, id: String, call: String): TestApiCallBodies {
        get(project, id)
        // SAFE allows only 1 to 64 letters, digits and hyphens, so neither value can add a
        // separator or ".." to the resolved path.
        if (!SAFE.matches(id) || !SAFE.matches(call)) throw TestPilotException(404, "No call $call.")
        return io {
            val file = folders.explore(project, id).resolve("calls").resolve("$call.json")
            // A missing bodies file gives null, which becomes the 404 below.
            if (Files.isRegularFile(file)) Json.mapper.readValue(file.toFile(), TestApiCallBodies::class.java) else null
        } ?: throw TestPilotException(404, "No call $call.")
    }

    internal suspend fun explore(
        root: String,
        path: String,
        start: TestApiExploreResponse,
        api: TestTarget,
        agent: TestPilotAgent<ApiExploreInput, SessionEnd>,
    ) {
        val project = start.project
        val folder = folders.explore(project, start.id)
        val calls = folder.resolve("calls")
        // caller stays null until built, and the finally closes whatever exists. ending stays the
        // identity only when a Throwable that is not an Exception escapes, and the entry is then
        // settled unchanged.
        var caller: ApiCaller? = null
        var ending: (TestApiExploreResponse) -> TestApiExploreResponse = { it }
        try {
            // The inner catches report the span's outcome and rethrow, and the outer catches
            // choose the ending.
            val span = notifier.begin(Work(NOTIFICATION, "Explore of ${api.name}", root))
            try {
                val described = setup.apiDocument(project, api.id)
                val operations = ApiOperation.of(described.document)
                val access = setup.access(project, api.origin)
                // The transport gets the session file only when the access has no API credentials
                // and that file exists; in every other case it gets null.
                caller = ApiCaller(
                    origin = api.origin,
                    // The kept browser session is used only when the API has no access of its own.
                    transport = {
                        transport(access?.session?.takeIf { access.api == null && Files.isRegularFile(it) })
                    },
                    header = header(api.origin, access),
                    operations = operations,
                )
                val brief = ApiExploreBrief(
                    name = api.name,
                    origin = api.origin,
                    operations = operations,
                    describedBy = describedBy(described.source),
                    signedIn = signedIn(access),
                    writes = start.writes,
                )
                // Files under the project's path lead and the rest keep their order.
                val code = FileTools({ files().sortedWith(PathInsideComparator(path)) }, read).all()

                // For example, 12 operations set detail to "12 endpoints to read".
                change(project, start) { it.copy(status = "scanning", detail = "${operations.size} endpoints to read") }
                val input = ApiExploreInput(
                    brief = brief,
                    code = code,
                    caller = caller!!,
                    folder = folder,
                    token = FieldValues.token(),
                ) { event ->
                    when (event) {
                        is ApiCallMade -> {
                            // The bodies file is written before the call joins the live entry, so
                            // any call listed there already has its bodies for bodies().
                            io {
                                Files.createDirectories(calls)
                                Json.mapper.writeValue(calls.resolve("${event.call.id}.json").toFile(), event.bodies)
                            }
                            change(project, start) { it.copy(calls = it.calls + event.call, links = it.links + event.links) }
                        }
                        is ApiUseCaseFound -> change(project, start) { it.copy(useCases = it.useCases + event.useCase) }
                        is ApiAgentStep -> change(project, start) {
                            // Only the newest ACTIVITY steps are kept: a 201st step drops the
                            // oldest.
                            it.copy(activity = (it.activity + event.activity).takeLast(ACTIVITY))
                        }
                    }
                }
                val end = agent.run(input)

                // The done ending is set only after agent.run returns normally.
                ending = { it.copy(status = "done", endedAt = now(), detail = null, summary = end.summary) }
                // The live entry is still here; this copy feeds the span message only, and the
                // finally applies the same ending to live.
                val done = ending(live.value.getValue(project))
                span.done("${done.calls.size} calls, ${done.useCases.size} use cases")
            } catch (e: CancellationException) {
                span.cancelled()
                throw e
            } catch (e: InterruptedException) {
                // An InterruptedException, which runInterruptible can raise, is reported to the
                // span as cancelled, but the outer catch for Exception then gives it the failed
                // ending.
                span.cancelled()
                throw e
            } catch (e: Throwable) {
                span.failed(FailureReason.of(e))
                throw e
            }
        } catch (stopped: CancellationException) {
            // The cancellation is not rethrown, so the finally settles the run as stopped.
            ending = { it.copy(status = "stopped", endedAt = now(), detail = "Stopped") }
        } catch (failed: Exception) {
            ending = {
                it.copy(
                    status = "failed",
                    endedAt = now(),
                    detail = failed.message?.lineSequence()?.firstOrNull() ?: "The explore failed.",
                )
            }
        } finally {
            // NonCancellable lets the finish suspend and complete even while stop is cancelling
            // this job.
            withContext(NonCancellable) {
                // Closes the caller, keeps the ended explore and leaves it live as it ended.
                exploreFinish(caller, this@DefaultApiExplores, project, ending, start)
            }
            // The job is removed only after the finish, so a new start stays refused until the
            // ended explore has been kept.
            jobs.remove(project)
        }
    }

    internal suspend fun keep(explore: TestApiExploreResponse) {
        // A failing listener leaves no pinned explores. The store keeps KEEP explores besides the
        // pinned ones and returns the ids it drops, whose folders are then deleted.
        val pinned = runCatching { listener().pinned(explore.project) }.getOrDefault(emptySet())
        val forgotten = io {
            store.putApiExplore(explore, keep = KEEP, pinned = pinned).onEach { old ->
                folders.explore(explore.project, old).toFile().deleteRecursively()
            }
        }
        // The listener hears the ended explore with its found use cases and the dropped ids.
        listener().ended(explore.project, explore.id, found(explore), forgotten)
    }

    // Each use case keys itself on the explore's calls. A null verdict shows as "not-tried" with
    // no note, and confirmed is true only for the exact verdict "confirmed". The sighting's time
    // is the explore's start time.
    private fun found(explore: TestApiExploreResponse): List<FoundUseCase> =
        explore.useCases.map { confirmed ->
            FoundUseCase(
                key = ApiUseCaseKey.of(confirmed, explore.calls),
                title = confirmed.title,
                foundBy = FOUND_BY,
                persona = confirmed.persona,
                expected = confirmed.expected,
                sighting = TestUseCaseSighting(
                    explore = explore.id,
                    kind = FOUND_BY,
                    id = confirmed.id,
                    at = explore.startedAt,
                    title = confirmed.title,
                    verdict = confirmed.verdict ?: "not-tried",
                    note = confirmed.verdict,
                    confirmed = confirmed.verdict == "confirmed",
                ),
            )
        }

    /**
     * The sign-in header for calls to [origin], walked through [apiSignIn] when the access keeps
     * API credentials; without them, calls carry no header.
     */
    private fun header(origin: String, access: TestAccess?): suspend (Boolean) -> Pair<String, String>? {
        // Without API credentials every call gets noHeader.
        val api = access?.api ?: return ::noHeader
        // This cache is captured by the returned lambda, so each header() call, one per explore,
        // has its own cached header.
        val kept = Ref.ObjectRef<Pair<String, String>?>()
        // The header is signed in once and reused; fresh signs in again when there is a login.
        return { fresh -> headerSignIn(this, api, kept, origin, fresh) }
    }

    private fun signedIn(access: TestAccess?): String {
        val service = access?.api
        // A token outranks a login, and a login outranks the web app's cookies; an access with
        // neither uses the cookies.
        return when {
            service?.token != null -> "with the token kept in Set up, in ${service.auth.header}"
            service?.login != null -> "as ${service.login.email}, through ${service.auth.loginPath}"
            access != null -> "with the web app's kept sign-in (its cookies)"
            else -> "not at all: Set up keeps no sign-in for it"
        }
    }

    private fun describedBy(source: String): String = when {
        // Only the exact source "code" counts as generated; the "http" prefix also covers https
        // addresses.
        source == "code" -> "generated from the code"
        source.startsWith("http") -> "as the app serves them at $source"
        else -> "as $source describes them"
    }

    internal fun change(
        project: String,
        start: TestApiExploreResponse,
        edit: (TestApiExploreResponse) -> TestApiExploreResponse,
    ) = live.update { current ->
        val entry = current[project]
        // An entry with another id, such as that of a newer explore of the project, or no entry at
        // all leaves the map unchanged, so late events of an ended run are dropped.
        if (entry != null && entry.id == start.id) current + (project to edit(entry)) else current
    }

    // The block runs on the IO dispatcher, and cancelling the caller interrupts its thread.
    private suspend fun <T> io(block: () -> T): T = runInterruptible(Dispatchers.IO) { block() }

    override fun close() {
        // Cancelling the scope cancels every launched explore job.
        scope.cancel()
    }

    // SupervisorJob keeps one failed explore from cancelling the explores of other projects.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // Holds at most one entry per project, and each update replaces the whole map.
    internal val live = MutableStateFlow<Map<String, TestApiExploreResponse>>(emptyMap())
    private val jobs = ConcurrentHashMap<String, Job>()

    companion object {
        const val NOTIFICATION = "api-explore"
        // The number of explores handed to the store as the keep count.
        const val KEEP = 10

        /** How many agent steps a live explore keeps in its activity. */
        const val ACTIVITY = 200
        const val FOUND_BY = "api"
        private val SAFE = Regex("[A-Za-z0-9-]{1,64}")
    }
}
