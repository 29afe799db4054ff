package com.altatix.testpilot

import com.altatix.automator.web.SignInException
import com.altatix.client.response.TestRunResponse
import com.altatix.client.response.TestStepResultResponse
import com.altatix.client.request.TestWebStep
import com.altatix.client.response.TestCaseResponse
import com.altatix.testpilot.facts.CodeFacts
import com.altatix.testpilot.web.CodeBehind
import com.altatix.testpilot.web.WebRun
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class DefaultTestPilot internal constructor(
    private val model: GenAI,
    private val doer: CodingAgent?,
    private val tests: CaseTesting,
    private val webTests: WebTesting,
    private val app: TestedApp,
    private val now: () -> Long = { System.currentTimeMillis() },
    maxUiTests: Int = 1,
    private val facts: CodeFacts? = null,
    preflight: TestPreflight = TestPreflight { },
) : TestPilot {

    // test cases are AI browser runs — cap how many run at once
    private val browsers = Semaphore(maxUiTests.coerceAtLeast(1))

    // test cases running right now, keyed by the case id; an entry clears when the run call ends
    internal val runsGoing = MutableStateFlow<Map<String, TestRunResponse>>(emptyMap())

    // Run one web test case: open a page, plan or replay its steps, report every step, close the page.
    internal suspend fun webOnce(
        response: TestCaseResponse,
        started: String,
        behind: CodeBehind,
        watched: Boolean,
    ): Pair<TestRunResponse, List<TestWebStep>?> = browsers.withPermit {
        val definition = response.definition
        // A spec case still holds a browser permit but skips the page flow, so it never appears in
        // runsGoing and returns no written steps.
        definition.spec?.let { spec -> return@withPermit specOnce(response, spec, started, watched) to null }
        val planned = TestCases.planned(definition)
        val runId = UUID.randomUUID().toString()
        val pictures = webTests.pictures ?: Files.createTempDirectory("testpilot")
        // Each run gets its own folder under runs, keyed by runId.
        val folder = pictures.resolve("runs").resolve(runId)
        // Starts at the first screen that is a path, else the root.
        val start = definition.screens.firstOrNull { it.startsWith("/") } ?: "/"
        // Taken before the page opens, so open and sign-in time count toward the run, including
        // the failed one below.
        val begun = now()
        val page = try {
            webTests.openPage(definition.origin, start, folder, app.access(response.project, definition.origin))
        } catch (e: IllegalArgumentException) {
            // Bad input to openPage becomes a 422 failure instead of an "error" run record.
            throw TestPilotException(422, e.message.orEmpty())
        } catch (e: CancellationException) {
            // cancellation must propagate — the catch below would otherwise eat it and return an
            // "error" record instead
            throw e
        } catch (e: Exception) {
            // a sign-in failure keeps its own message; anything else reports the first non-blank
            // line of its message, or the exception's class name
            val why = when (e) {
                is SignInException -> e.message
                else -> e.message?.lineSequence()
                    ?.firstOrNull { it.isNotBlank() }
                    ?.removePrefix("Error: ")?.take(300) ?: e::class.simpleName
            }
            val opened = TestStepResultResponse(
                0, if (e is SignInException) "Sign in" else "Open $start in Chrome", "navigate",
                "${definition.origin}$start", false,
                error = if (e is SignInException) why
                else "Could not open the app: " + why,
            )
            // A page that fails to open yields an "error" run with that single step and no written
            // steps.
            return@withPermit TestRunResponse(
                runId, response.id, response.project, definition.title, definition.origin,
                "error", begun, now(), "", listOf(opened),
                intents = definition.intents.size.coerceAtLeast(definition.web.size), startedBy = started,
            ) to null
        }
        // Expected steps are the larger count, e.g. 3 intents and 5 web steps gives 5.
        val going = TestRunResponse(
            runId, response.id, response.project, definition.title, definition.origin,
            "running", begun, begun, "", emptyList(),
            intents = definition.intents.size.coerceAtLeast(definition.web.size), startedBy = started,
        )
        if (watched) runsGoing.update { it + (response.id to going) }
        val told: (List<TestWebStep>) -> Unit =
            { saved -> publishSteps(watched, this, response, going, saved) }
        val (state, results, written) = try {
            // use closes the page whether the run finishes, fails or is cancelled.
            page.use {
                // Planned runs need webTests.writer set; a null writer throws here.
                if (planned) WebRun.write(
                    it, definition, webTests.writer!!, runId, behind.excerpts,
                    told, behind.facts,
                )
                else WebRun.replay(it, definition, runId, told)
            }
        } finally {
            // the "running" entry must clear even when the run fails or is cancelled
            if (watched) runsGoing.update { it - response.id }
        }
        // A planned run counts the steps it actually produced; a replay counts the stored web
        // steps.
        return@withPermit TestRunResponse(
            runId, response.id, response.project, definition.title, definition.origin,
            state, begun, now(), "", results,
            intents = if (planned) results.size else definition.web.size, startedBy = started,
        ) to written
    }
}
