package com.altatix.testpilot.explore

import com.altatix.client.response.TestScanResponse
import com.altatix.testpilot.TestAccess
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class DefaultWebExplores(
    private val now: () -> Long,
) : WebExplores {
    /**
     * Holds at most one live scan per project key. The map is always replaced whole through
     * update, never changed in place.
     */
    private val live = MutableStateFlow<Map<String, TestScanResponse>>(emptyMap())

    companion object {
        // Applies the edit only while the project's live scan is still the one this walk started.
        private fun walkChange(explores: DefaultWebExplores, project: String, first: TestScanResponse, edit: (TestScanResponse) -> TestScanResponse) {
            explores.live.update { all ->
                val current = all[project]
                // update may rerun this lambda under contention, so an edit can run more than
                // once. A missing project or a scan with another id leaves the map unchanged.
                if (current != null && current.id == first.id) all + (project to edit(current)) else all
            }
        }

        // Applies the edit only while the project's live scan is still the one being planned.
        private fun planningChange(explores: DefaultWebExplores, project: String, last: TestScanResponse, edit: (TestScanResponse) -> TestScanResponse) {
            explores.live.update { all ->
                val current = all[project]
                if (current != null && current.id == last.id) all + (project to edit(current)) else all
            }
        }

        private fun walkLambda1(it: TestScanResponse): TestScanResponse = it

        private fun walkLambda31(access: TestAccess, it: TestScanResponse): TestScanResponse =
            it.copy(
                summary = access.account?.let { "Signing in as ${it.email}" } ?: "Checking the kept sign-in",
            )

        private fun walkLambda32(startedBy: String?, it: TestScanResponse): TestScanResponse =
            it.copy(
                state = "scanning",
                summary = startedBy?.let { "Started $it" },
            )

        // Terminal states stamp finishedAt from the injected clock and clear step, as do stopped
        // and failed.
        private fun walkLambda35(explores: DefaultWebExplores, it: TestScanResponse): TestScanResponse =
            it.copy(
                state = "done",
                finishedAt = explores.now(),
                step = null,
            )

        private fun walkLambda50(found: List<*>, it: TestScanResponse): TestScanResponse =
            it.copy(
                message = "${found.size} use cases found: review them on Use cases, then generate tests for the ones you want.",
            )

        private fun walkLambda6(explores: DefaultWebExplores, why: String, it: TestScanResponse): TestScanResponse =
            it.copy(
                state = "stopped",
                finishedAt = explores.now(),
                summary = why,
                step = null,
            )

        // Keeps only the first line of the message. An empty message stays empty, and the fallback
        // is used only when the message is null.
        private fun walkLambda7(explores: DefaultWebExplores, e: Exception, it: TestScanResponse): TestScanResponse =
            it.copy(
                state = "failed",
                finishedAt = explores.now(),
                summary = e.message?.lines()?.firstOrNull() ?: "The explore failed.",
                step = null,
            )

        private fun planLambda1(it: TestScanResponse): TestScanResponse =
            it.copy(
                message = "No screens were found to plan tests from.",
            )

        // Clears the previous plan message so an old failure does not show while planning.
        private fun planLambda2(it: TestScanResponse): TestScanResponse =
            it.copy(
                planning = true,
                message = null,
            )

        private fun planLambda5(planned: Int, it: TestScanResponse): TestScanResponse =
            it.copy(
                planning = false,
                plannedScreens = planned,
            )

        private fun planLambda6(it: TestScanResponse): TestScanResponse =
            it.copy(
                planning = false,
            )

        private fun planLambda7(e: Exception, it: TestScanResponse): TestScanResponse =
            it.copy(
                planning = false,
                message = e.message?.lines()?.firstOrNull() ?: "Tests could not be planned.",
            )

        // Declared to return RuntimeException but never returns, so a caller can write `throw
        // rethrow(e)`.
        private fun rethrow(thrown: Throwable): RuntimeException = throw thrown
    }
}
