package com.altatix.testpilot.explore

import com.altatix.client.request.TestCaseRequest
import com.altatix.client.response.TestCaseResponse
import com.altatix.client.response.TestSetupResponse
import com.altatix.testpilot.TestCases
import com.altatix.testpilot.plan.PlanBrief
import com.altatix.testpilot.plan.PlannedTest
import com.altatix.testpilot.store.TestPilotStore
import java.util.UUID

class DefaultWebExplores(
    private val client: WebClient,
    private val store: TestPilotStore,
    private val now: () -> Long,
) : WebExplores {
    private fun definition(
        test: PlannedTest,
        setup: TestSetupResponse,
        brief: PlanBrief,
    ): TestCaseRequest {
        // Source files referenced by the test's basis and by the code of its screens.
        val codes =
            (
                test.basis.mapNotNull { it.fact?.file } +
                    brief.screens
                        .filter { it.path in test.screens }
                        .mapNotNull { it.code?.substringBeforeLast(':') }
            ).distinct()
        // Files with no entry in brief.sources are dropped.
        val sources = codes.mapNotNull { code -> brief.sources[code]?.let { code to it } }.toMap()
        return TestCaseRequest(
            title = test.title,
            description = test.notes.takeIf { it.isNotBlank() },
            type = test.kind,
            module = test.group,
            priority = test.priority,
            severity = test.category,
            steps = test.steps,
            files = test.screens,
            basis = test.basis,
            codeSources = sources,
            target = if (test.kind == "api") setup.api ?: setup.web ?: "" else setup.web ?: setup.api ?: "",
            runner = setup.runner,
        )
    }

    private fun keepPlan(
        project: String,
        tests: List<PlannedTest>,
        setup: TestSetupResponse,
        brief: PlanBrief,
        useCaseIds: Map<String, String> = emptyMap(),
    ): Int {
        // Removes every earlier planned case first, so a rerun replaces the plan instead of
        // duplicating it; cases that TestCases.planned rejects are kept.
        store.cases(project).filter { TestCases.planned(it.definition) }.forEach { store.deleteCase(it.id) }
        val at = now()
        tests.forEachIndexed { index, test ->
            val definition =
                definition(test, setup, brief).copy(
                    useCaseId = useCaseIds[test.group.trim().lowercase()],
                )
            // Each case gets the shared start time plus its index (start 1000 gives 1000, 1001,
            // 1002), so ordering by time keeps the plan order.
            store.putCase(
                TestCaseResponse(
                    id = UUID.randomUUID().toString(),
                    projectId = project,
                    definition = definition,
                    createdAtMillis = at + index,
                    updatedAtMillis = at + index,
                ),
            )
        }
        return tests.size
    }
}
