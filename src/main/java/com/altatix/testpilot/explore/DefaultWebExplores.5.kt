package com.altatix.testpilot.explore

import com.altatix.client.response.TestProjectResponse
import com.altatix.client.response.TestScanResponse
import com.altatix.client.response.TestSetupResponse
import com.altatix.notification.FailureReason
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import com.altatix.testpilot.TestCases
import com.altatix.testpilot.agent.TestPilotAgents
import com.altatix.testpilot.store.TestPilotStore
import java.util.concurrent.CancellationException

class DefaultWebExplores(
    private val store: TestPilotStore,
    private val notifier: Notifier,
    private val agents: TestPilotAgents,
) : WebExplores {
    /**
     * Runs the test planning for a scanned project: gathers the reachable pages and the
     * existing cases, asks the planner for answers, stores the planned tests and reports
     * progress through the notifier.
     */
    suspend fun plan(
        owner: TestProjectResponse,
        scan: TestScanResponse,
        kept: TestSetupResponse,
        change: (((com.altatix.client.response.TestScanResponse) -> com.altatix.client.response.TestScanResponse) -> kotlin.Unit),
        useCases: List<String> = emptyList(),
        useCaseIds: Map<String, String> = emptyMap()
    ) {
        // Without a planner the scan is left unchanged.
        val planner = agents.planner() ?: return
        // Only screens that answered without an HTTP error are planned.
        val pages = scan.screens.filter { it.status < 400 }
        // With no usable screens and no use cases, the scan is updated and no notifier work is
        // started.
        if (pages.isEmpty() && useCases.isEmpty()) {
            change(::planLambda1)
            return
        }
        change(::planLambda2)
        try {
            val work = Work(
                "test-plan",
                "Test plan",
                owner.root,
            )
            val running = notifier.begin(work)
            val planned = try {
                val existing = io { store.cases(owner.id) }
                    .filterNot { TestCases.planned(it.definition) }
                    .map { it.definition.title }
                val brief = brief(owner, scan.origin, pages, scan.links, kept).copy(
                    existing = existing,
                    useCases = useCases
                )
                val answer = planner.run(brief)
                val planned = io {
                    keepPlan(
                        owner.id,
                        answer.tests,
                        kept,
                        brief.copy(sources = brief.sources + answer.sources),
                        useCaseIds
                    )
                }
                // For example, "5 tests planned from 3 screens".
                running.done("$planned tests planned from ${pages.size} screens")
                planned
            } catch (cause: CancellationException) {
                running.cancelled()
                throw cause
            } catch (cause: InterruptedException) {
                running.cancelled()
                throw cause
            } catch (cause: Throwable) {
                running.failed(FailureReason.of(cause))
                throw cause
            }
            change { planLambda5(planned, it) }
        } catch (cause: CancellationException) {
            change(::planLambda6)
            throw cause
        } catch (cause: Exception) {
            change { planLambda7(cause, it) }
        }
    }
}
