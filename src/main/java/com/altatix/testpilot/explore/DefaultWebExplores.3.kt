package com.altatix.testpilot.explore

import com.altatix.automator.scan.PersonCharter
import com.altatix.automator.scan.ScanConfig
import com.altatix.automator.scan.ScanCoverage
import com.altatix.automator.scan.ScanPaths
import com.altatix.automator.web.SignInException
import com.altatix.client.response.TestProjectResponse
import com.altatix.client.response.TestScanResponse
import com.altatix.client.response.TestSetupResponse
import com.altatix.notification.FailureReason
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import com.altatix.testpilot.AppStarter
import com.altatix.testpilot.TestAccess
import com.altatix.testpilot.TestPilotException
import com.altatix.testpilot.agent.TestPilotAgents
import com.altatix.testpilot.project.ProjectFolders
import com.altatix.testpilot.scenario.RouteMatch
import com.altatix.testpilot.setup.ProjectSetup
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class DefaultWebExplores(
    private val folders: ProjectFolders,
    private val setup: ProjectSetup,
    private val starter: AppStarter,
    private val notifier: Notifier,
    private val agents: TestPilotAgents,
    private val maxScreens: Int,
    private val signIn: suspend (TestAccess) -> Unit,
) : WebExplores {

    /**
     * SupervisorJob keeps one failed or cancelled walk from cancelling the other projects' walks
     * running in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val live = MutableStateFlow<Map<String, TestScanResponse>>(emptyMap())
    private val jobs = ConcurrentHashMap<String, Job>()

    // Set while the host shuts down, so a walk cancelled by it tells the user it can be resumed.
    @Volatile
    private var closing: Boolean = false

    /**
     * Runs one explore: starts the app, signs in when needed, walks it in the browser and plans the
     * use cases, then records on the scan how the walk ended.
     */
    private suspend fun walk(
        owner: TestProjectResponse,
        first: TestScanResponse,
        kept: TestSetupResponse,
        resumeFrom: Path?,
        charters: List<PersonCharter>,
    ) {
        val project = owner.id
        // Stays the identity on success, so the finally block saves the scan as it stands; the
        // catch blocks swap in a failed stamp.
        var closed: (TestScanResponse) -> TestScanResponse? = { s -> s }
        var end: ScanCoverage? = null
        try {
            val work = notifier.begin(Work("test-scan", "Explore of ${first.origin}", owner.root))
            try {
                val host = starter.ready(owner.root, first.origin, kept.runner)
                // Browser sign-in runs only when the access has no api set.
                val sign = setup.access(project, first.origin)?.takeIf { it.api == null }
                if (sign != null) {
                    change(project, first) { s -> s.copy(state = "signingIn") }
                    try {
                        signIn(sign)
                    } catch (e: SignInException) {
                        // A failed sign-in surfaces as a 409 with the sign-in message, or an empty
                        // one.
                        throw TestPilotException(409, e.message ?: "")
                    }
                }
                change(project, first) { s -> s.copy(state = "running", startedBy = host) }
                val pages = pages(owner)
                val hints = pages.mapNotNull { RouteMatch.address(it.path) }.map(ScanPaths::normal).distinct()
                val config = ScanConfig(
                    base = first.origin,
                    outDir = folders.explore(project, first.id),
                    seeds = listOf("/"),
                    hints = hints,
                    maxScreens = maxScreens,
                    storageState = sign?.session?.takeIf(Files::exists),
                    login = sign?.account,
                    api = kept.api,
                    root = owner.root,
                    resumeFrom = resumeFrom,
                    charters = charters,
                )
                val events = try {
                    agents.walk(owner, config)
                } catch (e: IllegalArgumentException) {
                    // Only a rejection raised while starting the walk becomes a 422; errors thrown
                    // while collecting pass through unchanged.
                    throw TestPilotException(422, e.message ?: "")
                }
                // Each Walked event overwrites the last, so the final one decides the use cases.
                events.collect { event ->
                    if (event is Walked) {
                        end = event.scan
                    }
                }
                change(project, first) { s -> s.copy(state = "done") }
                work.done("${live.value.getValue(project).screens.size} screens found")
            } catch (e: CancellationException) {
                work.cancelled()
                throw e
            } catch (e: InterruptedException) {
                // A blocking wait reports the cancellation as an interrupt.
                work.cancelled()
                throw e
            } catch (t: Throwable) {
                work.failed(FailureReason.of(t))
                throw t
            }
            val ending = live.value[project]
            // Planning is skipped when a newer scan has replaced this one or the state is no
            // longer done.
            if (ending != null && ending.id == first.id && ending.state == "done") {
                // Use cases the walk already found are kept; otherwise they are planned from the scan.
                val used = end?.useCases ?: emptyList()
                if (used.isNotEmpty()) {
                    change(project, first) { s -> s.copy(useCases = used) }
                } else {
                    plan(owner, ending, kept) { edit -> change(project, first, edit) }
                }
            }
        } catch (e: CancellationException) {
            // The same cancellation reads differently when the host is shutting down than when the
            // user stopped the walk.
            val why = if (closing) {
                "Interrupted: the app was closed. Resume it to carry on from where it was."
            } else {
                "Stopped"
            }
            closed = { s -> stamp(s, "failed", why) }
        } catch (e: Exception) {
            // Errors that are not Exceptions skip this, leaving the scan saved with its current
            // state.
            closed = { s -> stamp(s, "failed", e.message.orEmpty()) }
        } finally {
            // Record how the walk ended even when it was cancelled, and only on the scan this walk started.
            withContext(NonCancellable) {
                live.value[project]?.takeIf { it.id == first.id }?.let(closed)?.let { ended ->
                    // A failed save still leaves the outcome in the store.
                    runCatching { keep(ended, true) }
                    change(project, first) { ended }
                }
            }
            // The job entry is dropped only after the outcome is recorded.
            jobs.remove(project)
        }
    }

    companion object
}
