/*
 * Turns spec-runner events into step results and a run outcome, writing into holders the caller
 * owns: the steps list, the failure message and the state string. When watched, each finished step
 * republishes a "running" snapshot into pilot.runsGoing under the test case id. Whatever failure
 * text is stored when Ended arrives decides whether a failed or timed-out run is reported as
 * "error" or "failed".
 */
package com.altatix.testpilot

import com.altatix.automator.spec.SpecEvent
import com.altatix.automator.spec.SpecStatus
import com.altatix.client.request.TestCaseRequest
import com.altatix.client.response.TestCaseResponse
import com.altatix.client.response.TestRunResponse
import com.altatix.client.response.TestStepResultResponse
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SpecEventCollector(
    private val steps: MutableList<TestStepResultResponse>,
    private val definition: TestCaseRequest,
    private val watched: Boolean,
    private val pilot: DefaultTestPilot,
    private val failure: Ref.ObjectRef<String?>,
    private val state: Ref.ObjectRef<String>,
    private val testCase: TestCaseResponse,
    private val snapshot: (String, List<TestStepResultResponse>) -> TestRunResponse,
) : FlowCollector<SpecEvent> {
    override suspend fun emit(value: SpecEvent) {
        when (value) {
            is SpecEvent.StepEnded ->
                {
                    // A step passes exactly when its event has no error, and every step takes the
                    // definition's origin as its URL.
                    steps +=
                        TestStepResultResponse(
                            index = value.index,
                            name = value.title,
                            method = "step",
                            durationMs = value.durationMs,
                            passed = value.error == null,
                            error = value.error,
                            url = definition.origin,
                        )
                    // toList hands the snapshot a copy, so steps appended later do not change a
                    // published snapshot.
                    if (watched) pilot.runsGoing.update { it + (testCase.id to snapshot("running", steps.toList())) }
                }
            is SpecEvent.Failed -> failure.element = value.message + value.line?.let { " (line $it of the test)" }.orEmpty()
            is SpecEvent.Ended ->
                state.element =
                    when (value.status) {
                        SpecStatus.PASSED -> "passed"
                        SpecStatus.FAILED,
                        SpecStatus.TIMED_OUT,
                        ->
                            {
                                // Copying to a local lets the compiler smart-cast the shared
                                // reference to non-null.
                                val recorded = failure.element
                                // A null failure gives "failed", and so does text matching no
                                // SPEC_UNREACHED entry; text containing any entry gives "error".
                                if (recorded != null && DefaultTestPilot.SPEC_UNREACHED.any { it in recorded }) "error" else "failed"
                            }
                        else -> "error"
                    }
            is SpecEvent.CouldNotRun -> failure.element = value.reason
            else -> Unit
        }
    }
}
