package com.altatix.testpilot.explore

import com.altatix.client.request.TestGenerateRequest
import com.altatix.client.response.TestGenerateResponse
import com.altatix.notification.FailureReason
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import com.altatix.testpilot.TestPilotException
import com.altatix.testpilot.agent.TestPilotAgents
import com.altatix.testpilot.project.Projects
import com.altatix.testpilot.setup.ProjectSetup
import com.altatix.testpilot.store.TestPilotStore
import java.util.concurrent.CancellationException

class DefaultWebExplores(
    private val store: TestPilotStore,
    private val projects: Projects,
    private val setup: ProjectSetup,
    private val notifier: Notifier,
    private val agents: TestPilotAgents,
) : WebExplores {
    // Plans new tests for a project from its scanned pages, its saved cases and the user's request.
    override suspend fun generate(project: String, request: TestGenerateRequest): TestGenerateResponse {
        val owner = projects.get(project)
        val planner = agents.planner()
            ?: throw TestPilotException(503, "Generating tests needs a model: turn on AI in Settings.")
        val asked = request.messages.lastOrNull()
        // Only the last message counts. It must come from "person" and hold text, else 400.
        if (asked == null || asked.role != "person" || asked.text.isBlank()) {
            throw TestPilotException(400, "Say what tests you want.")
        }
        val kept = setup.setup(project)
        // The web origin wins, and api is used only when web is null.
        val origin = kept.web ?: kept.api
            ?: throw TestPilotException(409, "Say where the app answers first, in Set up.")
        // A scan not in the "done" state is ignored, so no pages or links go into the brief.
        val scan = last(project).takeIf { it?.state == "done" }
        // Pages that answered with an HTTP error status (400 or more) are left out, and the
        // response counts only the rest.
        val pages = scan?.screens.orEmpty().filter { it.status < 400 }
        val existing = io { store.cases(project) }.map { it.definition.title }
        val drafted = brief(owner, origin, pages, scan?.links.orEmpty(), kept)
        val withFiles = attach(drafted, request.files)
        val brief = withFiles.copy(
            conversation = request.messages,
            generated = existing,
            group = request.group?.ifBlank { null },
        )
        val work = Work("test-generate", "Tests generated", owner.root)
        val running = notifier.begin(work)
        // Cancellation and interruption are reported as cancelled, not failed, and rethrown. Their
        // catches must come before the Throwable one, which would otherwise take them.
        val answer = try {
            planner.run(brief).also { running.done("${it.tests.size} tests proposed") }
        } catch (failure: CancellationException) {
            running.cancelled()
            throw failure
        } catch (failure: InterruptedException) {
            running.cancelled()
            throw failure
        } catch (failure: Throwable) {
            running.failed(FailureReason.of(failure))
            throw failure
        }
        val grounded = brief.copy(sources = brief.sources + answer.sources)
        val tests = answer.tests.map { test ->
            val focused = brief.focus?.let { test.copy(flow = it) } ?: test
            definition(focused, kept, grounded).copy(useCase = request.useCase?.ifBlank { null })
        }
        val reply = answer.reply.ifBlank {
            if (tests.isEmpty()) {
                "No tests came of that. Say which flow, screen or rule to test."
            } else {
                "${tests.size} tests proposed."
            }
        }
        return TestGenerateResponse(reply = reply, tests = tests, screens = pages.size)
    }

}
