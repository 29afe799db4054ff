package com.altatix.testpilot

import com.altatix.automator.api.ApiCaseFinished
import com.altatix.automator.api.ApiRunner
import com.altatix.automator.web.SignInException
import com.altatix.client.request.TestCaseRequest
import com.altatix.client.response.TestRunResponse
import com.altatix.client.response.TestStepResultResponse
import com.altatix.testpilot.facts.FieldValues
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first

/**
 * now supplies epoch milliseconds for runs that never reach the application.
 */
internal class DefaultTestPilot(
    private val apiTests: ApiTesting,
    private val now: () -> Long,
) : TestPilot {

    /** Runs an API case once, signed in when the captured session file exists. */
    private suspend fun apiOnce(
        caseId: String,
        project: String,
        definition: TestCaseRequest,
        captured: TestAccess?,
    ): TestRunResponse {
        // Use a signed-in engine when a session file is there, otherwise the plain one.
        val session = captured?.session?.takeIf { io { Files.isRegularFile(it) } }
        val engine = session?.let { apiTests.signedIn.invoke(it) } ?: apiTests.engine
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
            runId = UUID.randomUUID().toString(),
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
        caseId: String,
        project: String,
        definition: TestCaseRequest,
        startedAt: String,
        error: String,
    ): TestRunResponse {
        // One reading serves as both start and finish, so a refused run shows zero duration.
        val at = now()
        // stepCount keeps the definition's step count while steps holds the single sign-in entry,
        // e.g. 5 against 1.
        return TestRunResponse(
            runId = UUID.randomUUID().toString(),
            caseId = caseId,
            project = project,
            test = definition.title,
            origin = definition.origin,
            status = "error",
            startedAtEpochMillis = at,
            finishedAtEpochMillis = at,
            engine = "",
            steps =
                listOf(
                    // A single failed step stands for the sign-in that did not get through.
                    TestStepResultResponse(
                        index = 0,
                        label = "Sign in",
                        selector = "",
                        url = definition.origin,
                        passed = false,
                        error = error,
                    ),
                ),
            stepCount = definition.steps.size,
            startedAt = startedAt,
        )
    }

}
