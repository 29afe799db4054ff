package com.altatix.testpilot.explore

import com.altatix.client.response.TestScanResponse
import com.altatix.testpilot.TestPilotException
import com.altatix.testpilot.agent.TestPilotAgents
import com.altatix.testpilot.project.ProjectFolders
import com.altatix.testpilot.project.Projects
import com.altatix.testpilot.setup.ProjectSetup
import com.altatix.testpilot.store.TestPilotStore
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * Keeps at most one live scan and one job per project, keyed by project id, in the shared live map
 * and jobs map.
 */
internal class DefaultWebExplores(
    private val store: TestPilotStore,
    private val folders: ProjectFolders,
    private val projects: Projects,
    private val setup: ProjectSetup,
    private val agents: TestPilotAgents,
    private val scope: CoroutineScope,
    private val live: MutableStateFlow<Map<String, TestScanResponse>>,
    private val jobs: ConcurrentHashMap<String, Job>,
) : WebExplores {

    // set once close() starts shutting the explores down
    @Volatile private var closing = false

    /**
     * The checks run in this order: an empty plan (409), then no planner (503), then no finished
     * explore (409). The returned scan is the planning copy, and planning goes on in the
     * background.
     */
    override suspend fun planUseCases(project: String, plan: UseCasePlan): TestScanResponse {
        val owner = projects.get(project)
        idle(project)
        if (plan.empty) {
            throw TestPilotException(409, "No use case is green-lit: tick at least one, or add your own.")
        }
        if (agents.planner() == null) {
            throw TestPilotException(503, "Planning tests needs a model: turn on AI in Settings.")
        }
        // the use cases come from the last finished explore
        val last = last(project)
        if (last == null || last.state != "done") {
            throw TestPilotException(409, "Explore the app first: its use cases come from an explore.")
        }
        val ai = setup.setup(project)
        // the re-plan uses every green-lit case
        val useCases = plan.walked.values.flatten()
        return planning(project, last) { scan, update ->
            // the planner works through the green-lit cases, reporting progress through update
            val planner = agents.planner() ?: return@planning
            planner.plan(owner, ai, project, scan, useCases, plan, update)
        }
    }

    /**
     * Waits for the running job on [project] to finish, unless its scan is still
     * starting, scanning or planning.
     */
    private suspend fun settled(project: String) {
        val job = jobs[project] ?: return
        if (!job.isActive) return
        val observed = live.value[project] ?: return
        if (observed.state == "starting" || observed.state == "scanning" || observed.planning) return
        job.join()
    }

    /**
     * Starts [work] against [last] on [project], publishing a live copy of it flagged as
     * planning, and returns that copy.
     */
    private fun planning(
        project: String,
        last: TestScanResponse,
        work: suspend (TestScanResponse, ((TestScanResponse) -> TestScanResponse) -> Unit) -> Unit,
    ): TestScanResponse {
        // The copy keeps the id of the last scan but starts again at progress 0 with no error, so
        // watchers see a fresh planning run on the same explore.
        val scan = last.copy(planning = true, progress = 0, error = null)
        live.update { it + (project to scan) }
        jobs[project] =
            scope.launch {
                work(scan) { mutate ->
                    // every update keeps the live scan flagged as planning
                    live.update {
                        // If the project's live scan has been removed meanwhile, the update is
                        // dropped rather than bringing the scan back.
                        val current = it[project] ?: return@update it
                        it + (project to mutate(current).copy(planning = true))
                    }
                }
            }
        return scan
    }

    override suspend fun stop(project: String) {
        jobs[project]?.cancel()
    }

    override suspend fun last(project: String): TestScanResponse? =
        // the scan in memory is the same one `list` shows for this project, so opening
        // the latest explore and picking it from the list are one and the same thing
        live.value[project] ?: io { store.scans(project).firstOrNull() }

    override suspend fun get(project: String, id: String): TestScanResponse {
        // not only the one running: an earlier explore is read back from the store
        val live = live.value[project]?.takeIf { it.id == id }
        if (live != null) return live
        return io { store.scan(id) }?.takeIf { it.project == project }
            ?: throw TestPilotException(404, "There is no kept explore $id.")
    }

    override suspend fun list(project: String): List<TestScanResponse> {
        // the running one first, then the kept ones behind it
        val running = live.value[project]
        // If the running scan is also in the store, it is shown only once.
        return listOfNotNull(running) + io { store.scans(project) }.filter { it.id != running?.id }
    }

    override fun stream(project: String): Flow<TestScanResponse?> =
        // with nothing running, the latest kept explore stands in for the live one
        flow {
            // The fallback is read once per collector, and only when nothing is live for the
            // project at the moment collection starts.
            val last = if (live.value[project] == null) io { store.scans(project).firstOrNull() } else null
            emitAll(live.map { it[project] ?: last })
        }.distinctUntilChanged()

    override suspend fun picture(
        project: String,
        explore: String,
        index: Int,
    ): Path? = io {
        // never read a screen that is not under the requested project
        if (!explore.matches(ID) || !project.matches(ProjectFolders.ID)) return@io null
        // The index is padded to three digits, so 7 becomes screen-007.jpg and 1234 stays
        // screen-1234.jpg.
        val file = folders.explore(project, explore).resolve("screen-%03d.jpg".format(index))
        if (Files.isRegularFile(file)) file else null
    }

    override suspend fun stepPicture(
        project: String,
        explore: String,
        file: String,
    ): Path? = io {
        // the whole path is checked against the folder it must stay under, so the query
        // can never read outside the explore
        if (!explore.matches(ID) || !project.matches(ProjectFolders.ID)) return@io null
        // A leading "use-cases/" is optional, so both forms name the same file. Paths like "a//b",
        // "./x" and "a/../b" are rejected.
        if (file.removePrefix("use-cases/").run {
                isBlank() || startsWith("/") || contains('\\') || split('/').any { it.isEmpty() || it == "." || it == ".." }
            }
        ) {
            return@io null
        }
        val root = folders.explore(project, explore).resolve("use-cases").toAbsolutePath().normalize()
        val found = root.resolve(file.removePrefix("use-cases/")).normalize()
        // After normalizing, the path must still sit under root. Directories are refused.
        if (!found.startsWith(root) || !Files.isRegularFile(found)) return@io null
        found
    }

    override fun close() {
        closing = true
        // The jobs are listed before the scope is cancelled, so each one can be awaited.
        val running = jobs.values.toList()
        // no explore keeps working after this
        scope.cancel()
        // This blocks the caller until every cancelled job has finished.
        runBlocking { running.joinAll() }
    }

    // blocking reads run on the IO dispatcher, cancellable by interruption
    private suspend fun <T> io(block: () -> T): T = runInterruptible(Dispatchers.IO, block)

    private companion object {
        // a scan id travels in a URL: hold it to the shape it is given
        val ID = Regex("[0-9a-f-]{36}")
    }
}
