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
        internal val store: TestPilotStore,
        private val notifier: Notifier,
        internal val keepRuns: Int,
) : TestPilot {
    private val runs = StoppableRuns()

    /** The per-kind pieces Test Pilot branches on. */
    private interface KindRunner {
        /** Writes a planned case. */
        suspend fun write(testCase: TestCaseResponse)

        /** Run a written case now and return the recorded run. */
        suspend fun run(testCase: TestCaseResponse): TestRunResponse

        /** The replays recorded for this case, narrowed by [started] when it is set. */
        suspend fun replays(testCase: TestCaseResponse, started: String?): List<TestRunResponse>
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
        return case_(response.id)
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
    internal suspend fun execute(caseId: String, project: String, definition: TestCaseRequest): TestRunResponse {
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
}
