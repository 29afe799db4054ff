package com.altatix.testpilot

import com.altatix.client.request.TestCaseRequest
import com.altatix.client.response.TestCaseResponse
import com.altatix.client.response.TestProjectResponse
import com.altatix.client.response.TestScenarioResponse
import com.altatix.testpilot.facts.CodeFacts
import com.altatix.testpilot.scenario.ApiContract
import com.altatix.testpilot.scenario.ApiEndpoint
import com.altatix.testpilot.scenario.RouteMatch
import com.altatix.testpilot.scenario.ScenarioSources
import com.altatix.testpilot.store.TestPilotStore
import com.altatix.testpilot.web.CodeBehind

import java.nio.file.Files
import java.nio.file.Path

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

class DefaultTestPilot(
    private val store: TestPilotStore,
    private val webTests: WebTesting,
    private val app: TestedApp,
    private val facts: CodeFacts?,
) : TestPilot {

    override suspend fun picture(runId: String, name: String): Path? = io {
        (webTests.pictures?.resolve("runs")?.resolve(runId)?.resolve(name)?.takeIf {
            // Null when there is no pictures folder, when runId or name falls outside the ID or
            // PICTURE pattern, or when no such file exists.
            runId.matches(ID) && name.matches(PICTURE) && Files.isRegularFile(it)
        })
    }

    private suspend fun codeBehind(definition: TestCaseRequest): CodeBehind {
        val code = app.source ?: return CodeBehind.NONE
        // Each seed route opens the page that implements it.
        val pages = runCatching { code.pages() }.getOrDefault(emptyList())
        val matches =
            definition.screens
                .filter { it.startsWith("/") }
                .mapNotNull { RouteMatch.find(it, pages) }
        val opened =
            matches
                .associate { it.file to listOf(it.line) }
        val implementing =
            opened.keys.map { file ->
                ApiEndpoint(
                    method = "",
                    path = "",
                    file = file,
                    line = opened.getValue(file).first(),
                    symbol = "",
                )
            }
        // Only the first four excerpts are kept.
        val reading = ScenarioSources.excerpts(implementing) { path -> code.read(path) }.take(4)
        // The local copy lets the nullable property smart-cast below.
        val facts = facts
        val read =
            if (facts == null) {
                emptyList()
            } else {
                val locations = definition.basis.mapNotNull { it.fact?.file }
                facts.around(opened.keys + locations)
            }
        return CodeBehind(reading, read)
    }

    // Documented endpoints as "METHOD path: doc" within a 30,000-character budget; the rest
    // is only counted and listed.
    private fun documented(
        docs: ApiContract,
        ranked: List<ApiEndpoint>,
    ): List<String> {
        val available =
            ranked.mapNotNull { endpoint ->
                val text = docs.of(endpoint) ?: return@mapNotNull null
                ("${endpoint.method.uppercase()} ${endpoint.path}" to text)
            }
        val budget = 30_000
        var spent = 0
        // Whole entries only.
        val fits =
            available.takeWhile { (head, body) ->
                (budget - spent - head.length - body.length >= 0).also { spent += head.length + body.length }
            }
        val left = available.drop(fits.size)
        val documented = fits.map { (head, body) -> "$head: $body" }
        val more =
            left.takeIf(List<Pair<String, String>>::isNotEmpty)?.let {
                "(${it.size} more documented, less like the scenario, not shown here: " +
                    it.joinToString { (head, _) -> head } + ")"
            }
        return buildList {
            addAll(documented)
            more?.let(::add)
        }
    }

    // Reports the drafted run, or else the first reason the draft cannot run, or else the reply.
    private fun drafted(answer: TestScenarioResponse): String {
        val run = answer.run
        return when {
            // A draft that has a run is reported first, even when problems are also present.
            run != null -> "Drafted “${answer.definition?.title}”. ${TestCases.summary(run)}"
            answer.problems.isNotEmpty() -> "The draft cannot run yet: ${answer.problems.first()}"
            else -> answer.reply
        }
    }

    internal fun refuseUnrunnable(definition: TestCaseRequest) {
        val problems = TestCases.problems(definition)
        if (problems.isNotEmpty()) {
            throw TestPilotException(422, problems.joinToString(" "))
        }
    }

    private fun found(id: String): TestCaseResponse =
        store.case_(id) ?: throw TestPilotException(404, "There is no test case $id.")

    private suspend fun known(id: String): TestProjectResponse = app.projects(id)

    private suspend fun folder(id: String): String = app.projects(id).root

    /**
     * Blocking work runs on the IO dispatcher, and cancelling the coroutine interrupts the thread.
     */
    internal suspend fun <T> io(block: () -> T): T = runInterruptible(Dispatchers.IO) { block() }
}
