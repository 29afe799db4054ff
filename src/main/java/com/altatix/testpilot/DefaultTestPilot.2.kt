package com.altatix.testpilot

import com.altatix.client.request.TestCaseRequest
import com.altatix.client.request.TestPlanEditRequest
import com.altatix.client.response.TestCaseResponse
import com.altatix.client.response.TestRunResponse
import com.altatix.testpilot.store.TestPilotStore
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Default engine: stores test cases and runs them through the API or the web runner. */
class DefaultTestPilot(
    private val store: TestPilotStore,
    providers: ProviderRegistry,
    web: String?,
    runner: TestRunner,
    private val now: () -> Long,
) : TestPilot {
    private interface KindRunner {
        suspend fun run(response: TestCaseResponse): TestRunResponse

        suspend fun replays(response: TestCaseResponse, started: String?): List<TestRunResponse>

        suspend fun write(response: TestCaseResponse)
    }

    private val runs = StoppableRuns()
    override val live: StateFlow<Map<String, TestRunResponse>> = MutableStateFlow(emptyMap())
    private val webRunner =
        object : KindRunner {
            override suspend fun run(response: TestCaseResponse) = webRun(web, response)

            override suspend fun replays(response: TestCaseResponse, started: String?) =
                webReplays(response, started)

            override suspend fun write(response: TestCaseResponse) = refreshProof(response)
        }
    private val apiRunner =
        object : KindRunner {
            override suspend fun run(response: TestCaseResponse) = apiRun(response)

            override suspend fun replays(response: TestCaseResponse, started: String?) =
                apiReplays(response, started)

            override suspend fun write(response: TestCaseResponse) = writeApi(response)
        }

    override suspend fun save(project: String, definition: TestCaseRequest, id: String?): TestCaseResponse {
        known(project)
        refuseUnrunnable(definition)
        return io {
            val old = id?.let { found(it) }
            // The project check comes before any write, so a refused move leaves the stored case
            // untouched.
            if (old != null && old.project != project) {
                throw TestPilotException(409, "A case cannot move to another project.")
            }
            val time = now()
            val saved =
                TestCaseResponse(
                    id = old?.id ?: UUID.randomUUID().toString(),
                    project = project,
                    definition = definition,
                    createdAt = old?.createdAt ?: time,
                    updatedAt = time,
                )
            store.putCase(saved)
            // The stored case carries no latest run. Only the returned copy has it, taken from at
            // most one run.
            saved.copy(latest = store.runs(saved.id, 1).firstOrNull())
        }
    }

    override suspend fun editPlan(project: String, edit: TestPlanEditRequest): List<TestCaseResponse> {
        known(project)
        // Every saved definition is checked before any store write, so one bad case rejects the
        // whole edit. An untitled case is named by its 1-based position, as "Test 2".
        val problems =
            edit.saved.flatMapIndexed { index, case -> TestCases.problems(case.definition).map { problem ->
                    "“${case.definition.title.ifBlank { "Test ${index + 1}" }}”: $problem"
                } }
        if (problems.isNotEmpty()) {
            throw TestPilotException(422, problems.joinToString(" "))
        }
        io {
            // An id that is both saved and removed is looked up once. Every id must exist and
            // belong to this project before anything is written.
            val old =
                edit.saved.mapNotNull { it.id }.plus(edit.removed).distinct()
                    .associateWith { store.case_(it) }
            old.forEach { (id, case) ->
                if (case == null) throw TestPilotException(404, "There is no test case $id.")
                if (case.project != project) throw TestPilotException(409, "A test cannot move to another project.")
            }
            // Each case gets time + index, so list order survives in the timestamps: at time 1000,
            // three saved cases get 1000, 1001 and 1002.
            val time = now()
            edit.saved.forEachIndexed { index, next ->
                val prior = next.id?.let { old.getValue(it) }
                // A new case never counts as changed. Only a different intents list on an existing
                // case does, and that also clears its proof.
                val changed = prior != null && prior.definition.intents != next.definition.intents
                val cited =
                    next.definition.copy(
                        rebased = TestCases.rebased(prior?.definition, next.definition),
                    )
                // A changed plan drops the derived steps and intents along with the old proof.
                val durable = if (changed) cited.copy(steps = emptyList(), intents = emptyList()) else cited
                store.putCase(
                    TestCaseResponse(
                        id = prior?.id ?: UUID.randomUUID().toString(),
                        project = project,
                        definition = durable,
                        createdAt = prior?.createdAt ?: (time + index),
                        updatedAt = time + index,
                        proof = if (prior?.proof == null || changed) null else prior.proof,
                    ),
                )
            }
            // Removal runs after the saves, so an id listed both as saved and as removed ends up
            // deleted.
            edit.removed.forEach(store::deleteCase)
        }
        return cases(project)
    }

    override suspend fun delete(id: String) = io { found(id); store.deleteCase(id) }

    /**
     * Going through runs lets stop(id) act on this call.
     */
    override suspend fun run(id: String) = runs.run(id) { runNow(id) }

    private suspend fun runNow(id: String): TestRunResponse {
        val case = io { found(id) }
        return runner(case.definition.kind).run(case)
    }

    /**
     * Any kind other than "web" goes to the API runner.
     */
    private fun runner(kind: String): KindRunner = if (kind == "web") webRunner else apiRunner

    override suspend fun replay(id: String, since: String?) =
        runs.replay(id) { replayNow(id, since) }

    private suspend fun replayNow(id: String, since: String?): List<TestRunResponse> {
        val case = io { found(id) }
        return runner(case.definition.kind).replays(case, since)
    }

    override suspend fun stop(id: String) = runs.stop(id)
}
