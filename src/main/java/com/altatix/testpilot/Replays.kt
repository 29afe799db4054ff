/*
 * Runs the test case Proofs.RUNS times concurrently, unwatched and with no code-behind, and
 * returns each run's result.
 */
package com.altatix.testpilot

import com.altatix.client.response.TestCaseResponse
import com.altatix.client.response.TestRunResponse
import com.altatix.testpilot.web.CodeBehind
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun DefaultTestPilot.replays(testCase: TestCaseResponse, started: String?): List<TestRunResponse> =
    coroutineScope {
        // Every run launches before any await, so runs overlap; results keep launch order, and one
        // failure cancels the rest.
        List(Proofs.RUNS) { async { webOnce(testCase, started, CodeBehind.NONE, watched = false).first } }.map { it.await() }
    }
