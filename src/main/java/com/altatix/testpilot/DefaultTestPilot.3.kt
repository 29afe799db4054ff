package com.altatix.testpilot

import com.altatix.client.request.TestCaseRequest
import com.altatix.client.response.TestCaseResponse
import com.altatix.client.response.TestRunResponse
import com.altatix.notification.FailureReason
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import com.altatix.testpilot.store.TestPilotStore
import java.util.concurrent.CancellationException

class DefaultTestPilot(
    /** The storage it reads from and writes to. */
    internal val store: TestPilotStore,
    /** The app the tests run against. */
    private val app: TestedApp,
    /** Where a proving announces itself. */
    private val notifier: Notifier,
    /** The clock behind what it writes. */
    private val now: () -> Long,
    /** How many runs each test keeps. */
    internal val keepRuns: Int,
    /** The runs in progress, each of which can be stopped. */
    private val runs: StoppableRuns,
) : TestPilot {

    /** Proves the case as a stoppable run, then returns the case as stored. */
    override suspend fun prove(id: String): TestCaseResponse =
        runs.run(id) {
            proveNow(id)
            // Read after proving, so the returned case carries the new proof.
            case_(id)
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

    /** The platform runner that works through one kind of test. */
    internal interface KindRunner {
        /** Runs one case once. */
        suspend fun run(case: TestCaseResponse): TestRunResponse
        /** Replays one case's every example. */
        suspend fun replays(case: TestCaseResponse, started: String?): List<TestRunResponse>
        /** Writes a case into the project's source. */
        suspend fun write(case: TestCaseResponse)
    }
}
