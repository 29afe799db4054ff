package com.altatix.testpilot.explore

import com.altatix.client.request.TestCaseRequest
import com.altatix.client.response.TestScanResponse
import com.altatix.client.response.TestSetupResponse
import com.altatix.client.response.TestUseCaseCoverage
import com.altatix.testpilot.TestPilotException
import com.altatix.testpilot.agent.TestPilotAgents
import com.altatix.testpilot.agent.webexplore.ExploredTests
import com.altatix.testpilot.project.Projects
import com.altatix.testpilot.setup.ProjectSetup
import com.altatix.testpilot.store.TestPilotStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DefaultWebExplores(
    private val store: TestPilotStore,
    private val projects: Projects,
    private val setup: ProjectSetup,
    private val agents: TestPilotAgents,
    private val explored: suspend (project: String, cases: List<TestCaseRequest>) -> List<String>,
    private val scope: CoroutineScope,
) : WebExplores {

    /**
     * Keep the test cases an explore produced for the given use cases. Each
     * case names its use case by the coverage's key, or by the use case id
     * when there is no key. Cases the project already holds with the same
     * kind and title are left out; the rest are handed to [explored].
     */
    private suspend fun keepExplored(
        project: String,
        useCases: List<TestUseCaseCoverage>,
        origin: String,
        kept: TestSetupResponse,
    ) {
        val modelled = useCases.map { Coverages.engine(it) }
        val written = ExploredTests.of(modelled, origin, runner = kept.runner)
            .map { test ->
                val target = test.useCase?.let { useCase ->
                    useCases.firstOrNull { it.id == useCase }?.key?.ifEmpty { null } ?: useCase
                }
                // A case whose use case matches none given, or whose key is empty, keeps the raw
                // use case id.
                test.copy(useCase = target)
            }
        // Returning here skips the store read when the explore produced nothing.
        if (written.isEmpty()) return
        // Leave out cases the project already holds with the same kind and title.
        val taken = io { store.cases(project) }.map { it.definition.kind to it.definition.title }.toSet()
        // Only cases already in the store are dropped; two new cases sharing kind and title both
        // pass.
        val fresh = written.filterNot { (it.kind to it.title) in taken }
        // A failing hand-off counts as no ids, so nothing is launched and the explore is not
        // failed.
        val ids = runCatching { explored(project, fresh) }.getOrDefault(emptyList())
        // Scripts are written on scope after this returns; callers never wait for them.
        if (ids.isNotEmpty()) scope.launch {
            writeScripts(ids)
        }
    }

    /** Re-plan the project's tests from its last finished explore. */
    override suspend fun replan(project: String): TestScanResponse {
        val target = projects.get(project)
        idle(project)
        // Only the latest explore counts; if it has not finished, an earlier finished one is not
        // used.
        val explored = last(project)?.takeIf { it.state == "done" }
            ?: throw TestPilotException(409, "Explore the app first: a plan is made from what an explore found.")
        // Checked before setup so no setup runs without a model.
        if (agents.planner() == null) {
            throw TestPilotException(503, "Planning tests needs a model: turn on AI in Settings.")
        }
        val kept = setup.setup(project)
        return planning(project, explored) { scan, change -> plan(target, scan, kept, change) }
    }

    companion object
}
