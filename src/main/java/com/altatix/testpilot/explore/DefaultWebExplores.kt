package com.altatix.testpilot.explore

import com.altatix.client.request.TestCaseRequest
import com.altatix.client.response.TestScanResponse
import com.altatix.notification.Notifier
import com.altatix.testpilot.AppStarter
import com.altatix.testpilot.TestAccess
import com.altatix.testpilot.TestPilotException
import com.altatix.testpilot.agent.TestPilotAgents
import com.altatix.testpilot.facts.CodeFacts
import com.altatix.testpilot.project.ProjectFolders
import com.altatix.testpilot.project.Projects
import com.altatix.testpilot.scenario.AppSource
import com.altatix.testpilot.setup.DefaultProjectSetup
import com.altatix.testpilot.setup.ProjectSetup
import com.altatix.testpilot.store.TestPilotStore
import com.altatix.testpilot.usecase.ExploreListener
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow

class DefaultWebExplores(
    private val store: TestPilotStore,
    private val folders: ProjectFolders,
    private val projects: Projects,
    private val setup: ProjectSetup,
    private val starter: AppStarter = AppStarter.NONE,
    private val source: AppSource? = null,
    private val notifier: Notifier = Notifier.NONE,
    private val agents: TestPilotAgents = TestPilotAgents.NONE,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val maxScreens: Int = 40,
    private val signIn: suspend (TestAccess) -> Unit = DefaultProjectSetup.Companion::signIn,
    /** Turns the finished screens into test cases, given as requests. */
    private val explored: suspend (project: String, requests: List<TestCaseRequest>) -> List<String> = { _, _ -> emptyList() },
    /** Runs the written cases of a project live. */
    internal val prove: suspend (project: String) -> Unit = {},
    private val listener: () -> ExploreListener = { ExploreListener.NONE },
) : WebExplores {
    /** Holds the agent calls that pursue the explores. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** The scans as the agent finds them. */
    internal val live = MutableStateFlow<Map<String, TestScanResponse>>(emptyMap())

    /** Every run's id and its job, so one run can be told to stop without touching another. */
    internal val jobs = ConcurrentHashMap<String, Job>()

    /**
     * The project code, read straight from the repo to prime each scan, or null when the repo
     * reader is unwired. One reader is shared by every run.
     */
    private val facts = source?.let { CodeFacts(it) }

    // Volatile so a change made on one thread is seen by the others without a lock.
    @Volatile
    private var closing = false

    override suspend fun start(project: String, target: String?): TestScanResponse {
        val found = projects.get(project)
        idle(project)
        // The web app that was said in Set up, plus the runner Set up kept.
        val said = setup.setup(project)
        // A given id picks the target it names, and says so when that id is not a target of this set
        // up. When nothing names one, it takes the first web target it finds.
        val chosen = if (target != null) {
            said.targets.firstOrNull { it.id == target }
                ?: throw TestPilotException(404, "Set up has no target $target.")
        } else {
            // This is null when Set up has no web target; the scan then has no target id and its
            // origin comes from the project's web address.
            said.targets.firstOrNull { it.kind == "web" }
        }
        // An API target is explored from the API page instead.
        if (chosen?.kind == "api") {
            throw TestPilotException(
                409,
                "${chosen.name} is an API: explore it from the API page.",
            )
        }

        // The target's origin wins over the project's web address, and a 409 is thrown only when
        // neither exists.
        val origin = chosen?.origin
            ?: said.web
            ?: throw TestPilotException(409, "Say where the web app answers first, in Set up.")
        val scan = TestScanResponse(
            id = UUID.randomUUID().toString(),
            project = project,
            target = chosen?.id,
            origin = origin,
            state = "starting",
            startedAt = now(),
            summary = "Checking $origin",
        )
        // The target's own runner is used, and the project's runner is what it falls to when the
        // target gave none.
        val runner = chosen?.runner ?: said.runner
        // The copy hands begin the chosen origin and runner in place of the project's own, so the
        // rest of the run sees only what this target resolved to.
        return begin(found, scan, said.copy(web = origin, runner = runner))
    }

    override suspend fun resume(project: String): TestScanResponse {
        val found = projects.get(project)
        idle(project)
        // Only a run that stopped or failed can be picked up, and its explore folder is handed on.
        val last = last(project)?.takeIf { it.state == "stopped" || it.state == "failed" }
            ?: throw TestPilotException(
                409,
                "There is no stopped explore to resume: explore the app.",
            )
        // The new scan gets a fresh id, while its folder is still found by the stopped run's id,
        // so the two ids differ on a resumed run.
        val scan = TestScanResponse(
            id = UUID.randomUUID().toString(),
            project = project,
            target = last.target,
            origin = last.origin,
            state = "starting",
            startedAt = now(),
            summary = "Resuming the explore of ${last.origin}",
        )
        return begin(found, scan, setup.setup(project), folders.explore(project, last.id))
    }

    companion object {
        const val NOTIFICATION = "test-scan"
        const val KEEP_SCANS = 10
        const val ATTACHED_FILES = 30
        /**
         * That is 10 seconds.
         */
        const val CLOSE_MS = 10_000L
        const val ACTIVITY = 60
        const val FACT_FILES = 12
        /**
         * Matches 36 characters of lowercase hex and hyphens, which is the length of a
         * UUID.randomUUID() string (32 hex digits plus 4 hyphens).
         */
        private val ID = Regex("[0-9a-f-]{36}")
    }
}
