/*
 * Merges a runner event into the chat's run: the event becomes the new run and keeps its own
 * summary, or gets a computed one. When the event has no steps, the previous run's steps are used
 * only to compute that summary, and the returned run still carries the event's steps.
 */
package com.altatix.testpilot.testagent

import com.altatix.client.response.TestChatRun

/** How a spec run reads in the chat as its updates come in. */
internal object TestAgentRunResult {
    /** The run after [event], the runner's latest state, with a summary of where it stands. */
    fun apply(run: TestChatRun, event: TestChatRun): TestChatRun =
        event.copy(summary = event.summary ?: summary(event.takeIf { it.steps.isNotEmpty() } ?: event.copy(steps = run.steps)))

    /**
     * For example, `running` with 2 of 5 steps passed and action `click` gives `Running: 2 of 5
     * steps passed, now click.` A failed run names its first failed step, counted from 1, and adds
     * only the first line of the error. Any other state reads as `Could not run`.
     */
    private fun summary(run: TestChatRun): String {
        val passed = run.steps.count { it.state == "passed" }
        return when (run.state) {
            "running" -> "Running: $passed of ${run.steps.size} steps passed" + (run.action?.let { ", now $it" } ?: "") + "."
            "passed" -> "All $passed steps passed."
            "failed" -> (run.steps.firstOrNull { it.state == "failed" }?.let { "Step ${it.index + 1} \"${it.title}\" failed" } ?: "The test failed") +
                (run.error?.let { ": ${it.lineSequence().first()}" } ?: ".")
            else -> "Could not run" + (run.error?.let { ": ${it.lineSequence().first()}" } ?: ".")
        }
    }
}
