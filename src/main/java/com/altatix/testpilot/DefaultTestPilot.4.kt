package com.altatix.testpilot

import java.util.concurrent.CancellationException
import com.altatix.automator.site.Origins
import com.altatix.client.request.TestCaseRequest
import com.altatix.client.request.TestScenarioRequest
import com.altatix.client.response.TestScenarioResponse
import com.altatix.notification.FailureReason
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import com.altatix.testpilot.project.within
import com.altatix.testpilot.scenario.ScenarioBrief
import com.altatix.testpilot.scenario.ScenarioSources

class DefaultTestPilot(
    private val apiTests: ApiTesting,
    private val app: TestedApp,
    private val notifier: Notifier,
) : TestPilot {
    override suspend fun draft(project: String, scenario: TestScenarioRequest): TestScenarioResponse {
        val owner = known(project)
        val source = app.source?.within(owner.path)
        val drafter = apiTests.drafter
            ?: throw TestPilotException(503, "Drafting a test from a scenario is not set up in this app.")
        val asked = scenario.messages.lastOrNull()
        if (asked == null || asked.role != "person" || asked.text.isBlank()
        ) throw TestPilotException(400, "Say what the test should do.")
        if (scenario.messages.size > 40)
            throw TestPilotException(400, "The conversation is too long; start a new test.")
        // The origin must be a loopback address. Any rejection becomes a 422, with an empty
        // message if the cause has none.
        runCatching {
            Origins.requireLoopback(scenario.origin)
        }.exceptionOrNull()?.let {
            throw TestPilotException(422, it.message ?: "")
        }

        // Pin each drafted test to the scenario's origin.
        val pinned: (TestCaseRequest) -> TestCaseRequest = { it.copy(origin = scenario.origin) }

        val work = Work("test-draft", "Test draft", owner.root)
        val step = notifier.begin(work)
        try {
            val contract = app.contract
            val described = contract(project)
            val declared = source?.endpoints().orEmpty()
            // When a contract is described, its endpoints are combined with those found in source.
            // Otherwise only source endpoints are used.
            val endpoints = described?.with(declared) ?: declared

            // Only the person's messages, joined by spaces, drive endpoint ranking.
            val message = scenario.messages.filter {
                it.role == "person"
            }.joinToString(" ") { it.text }
            val ranked = ScenarioSources.ranked(endpoints, message)
            val excerpts = source?.let { code -> ScenarioSources.excerpts(ranked) { path -> code.read(path) } }
                .orEmpty()
            val documentation = described?.let { documented(it, ranked) }.orEmpty()

            // The brief holds at most 150 ranked endpoints, while the response reports the full
            // endpoint count.
            val first = ScenarioBrief(
                origin = scenario.origin,
                messages = scenario.messages,
                endpoints = ranked.take(150),
                sources = excerpts,
                current = scenario.current,
                document = described?.source,
                documentation = documentation,
            )
            var answer = drafter.run(first)
            var definition = answer.definition?.let(pinned)

            // One chance to correct our own draft; a second failure is returned as-is.
            var problems = definition?.let(TestCases::problems).orEmpty()
            if (definition != null && problems.isNotEmpty()) {
                val retry = first.copy(current = definition, problems = problems)
                answer = drafter.run(retry)
                // If the retry returns no definition, the first draft is kept, and its problems
                // are checked again so the response matches the draft it carries.
                definition = answer.definition?.let(pinned) ?: definition
                problems = TestCases.problems(definition)
            }

            // Only a draft with no problems gets the scenario's runner as a default and is run.
            // Otherwise the raw draft goes back with its problems.
            val valid = if (definition == null || problems.isNotEmpty()) null
                else definition.copy(runner = definition.runner ?: scenario.runner)
            val run = valid?.let {
                try {
                    runOnce(null, project, it)
                } catch (failure: TestPilotException) {
                    // Keep the draft and say why it did not run.
                    problems = listOf(failure.message)
                    null
                }
            }
            val response = TestScenarioResponse(
                reply = answer.reply,
                definition = valid ?: definition,
                run = run,
                problems = problems,
                endpoints = endpoints.size,
            )
            step.done(drafted(response))
            return response
        } catch (failure: Throwable) {
            // Cancellation and interruption mark the step cancelled rather than failed. Either way
            // the exception is rethrown.
            when (failure) {
                is CancellationException, is InterruptedException -> step.cancelled()
                else -> step.failed(FailureReason.of(failure))
            }
            throw failure
        }
    }

}
