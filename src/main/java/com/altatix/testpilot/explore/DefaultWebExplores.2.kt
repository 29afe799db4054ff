package com.altatix.testpilot.explore

import com.altatix.automator.scan.PersonCharter
import com.altatix.client.request.TestUseCaseConfirmRequest
import com.altatix.client.response.TestProjectResponse
import com.altatix.client.response.TestScanResponse
import com.altatix.client.response.TestSetupResponse
import com.altatix.testpilot.TestPilotException
import com.altatix.testpilot.project.ProjectFolders
import com.altatix.testpilot.project.Projects
import com.altatix.testpilot.setup.ProjectSetup
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DefaultWebExplores(
    private val projects: Projects,
    private val folders: ProjectFolders,
    private val engine: TestEngine,
    private val setup: ProjectSetup,
    private val runner: TestRunner,
    private val target: TargetApps,
    private val feed: EventFeeds,
    private val plans: TestPlans,
    private val runs: TestRuns,
    private val screens: ScreenCaptures,
    private val findings: Findings,
    private val fixes: Fixes,
    private val impacts: ImpactAnalyzer,
    private val publisher: Publisher,
    private val smokes: SmokeTests,
    private val examined: Examined,
    private val now: () -> Long = { System.currentTimeMillis() },
) : WebExplores {

    // SupervisorJob keeps one failed walk from cancelling the walks of other projects.
    private val scope = CoroutineScope(CoroutineName("web-explores") + SupervisorJob())
    private val live = MutableStateFlow<Map<String, TestScanResponse>>(emptyMap())
    private val jobs = ConcurrentHashMap<String, Job>()

    override suspend fun confirm(project: String, request: TestUseCaseConfirmRequest): TestScanResponse {
        val owner = projects.get(project)
        // A second confirm must not open a second run against the same app.
        idle(project)
        // Blank titles are dropped; if none remain the request fails with 400.
        val asked = request.useCases.filter { it.title.isNotBlank() }
        if (asked.isEmpty()) throw TestPilotException(400, "Say which use cases to confirm.")
        val previous = last(project)
        if (previous == null || previous.state != "done") {
            throw TestPilotException(409, "Explore the app first: the use cases are confirmed from what an explore found.")
        }

        // Each chosen use case becomes one PersonCharter, with its notes.
        val charters = asked.mapIndexed { index, use ->
            PersonCharter(
                id = use.id.ifBlank { "person-${now()}-$index" },
                title = use.title.trim(),
                persona = use.persona?.trim()?.takeIf { it.isNotEmpty() },
                notes = use.notes?.trim()?.takeIf { it.isNotEmpty() },
                start = use.start?.trim()?.takeIf { it.isNotEmpty() },
            )
        }
        // The new scan gets a fresh id but keeps the earlier explore's target and origin; three
        // charters read "Confirming 3 use cases".
        val scan = TestScanResponse(
            id = UUID.randomUUID().toString(),
            project = project,
            target = previous.target,
            origin = previous.origin,
            state = "starting",
            startedAtMillis = now(),
            message = "Confirming ${charters.size} use ${if (charters.size == 1) "case" else "cases"} in the app",
        )
        // Setup runs before anything is published, so a setup failure leaves no entry and launches
        // no walk.
        val kept = setup.setup(project)
        // The walk resumes from the folder of the explore that found these use cases.
        return begin(owner, scan, kept, folders.explore(project, previous.id), charters)
    }

    private fun begin(
        owner: TestProjectResponse,
        scan: TestScanResponse,
        setup: TestSetupResponse,
        resumeFrom: Path? = null,
        charters: List<PersonCharter> = emptyList(),
    ): TestScanResponse {
        // The scan is published as "starting" before its walk is launched, so readers never see a
        // running walk without its entry.
        live.update { it + (owner.id to scan) }
        // This replaces any earlier job for the project; idle() checks this entry to refuse a
        // second run.
        jobs[owner.id] = scope.launch { walk(owner, scan, setup, resumeFrom, charters) }
        return scan
    }

    private suspend fun idle(project: String) {
        // Wait for the project's previous explore to settle before checking for a running one.
        settled(project)
        val job = jobs[project]
        // A missing, finished or cancelled job does not block a new run.
        if (job?.isActive == true) {
            throw TestPilotException(409, "An explore or a plan of this project is already going on.")
        }
    }

}
