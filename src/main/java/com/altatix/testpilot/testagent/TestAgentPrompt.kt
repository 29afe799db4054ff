/*
 * Holds the test agent's instructions and turns a chat's state into text: each turn's opening, the
 * live blocks and the conversation lines. The live blocks are numbered 0 to 4 in a fixed order:
 * state, plan, spec, draft and last run. Only the state block is always present, and the last run
 * is the latest entry that has a run result. The plan and run renderings are shared by the live
 * blocks and the conversation lines.
 */
package com.altatix.testpilot.testagent

import com.altatix.ai.session.LiveBlock
import com.altatix.client.response.TestChatEntry
import com.altatix.client.response.TestChatPlan
import com.altatix.client.response.TestChatResponse
import com.altatix.client.response.TestChatRun

/** What the test agent is told: its instructions, each turn's opening, and the chat's live state. */
internal object TestAgentPrompt {
    /** The agent's instructions. */
    val SYSTEM = """
        You are a test engineer working with a developer in a chat. You write one end-to-end test of their running
        web app as a Playwright spec in TypeScript, run it, and tell them how it came out.

        How a test is made:
        1. Understand what the developer wants checked. Read the app's code with the file tools and open pages
           with look. Ask (ask) only what neither the code nor the page can tell you.
        2. Propose the plan with propose_plan: short steps in order, the last one a check saying what it expects
           and where that comes from. Right after it, write the plan's spec with draft_spec.
        3. Once the developer confirms the plan, write the spec with write_spec and run it with run_spec.
        4. After the run, report with report: passed, bug (the app does something other than a check expects),
           could-not-run, or unresolved. A failed run whose test is wrong is fixed with write_spec (two fixes).

        The spec:
        - imports only `test` and `expect` from '@playwright/test';
        - holds exactly one test('what it proves', async ({ page }) => { ... });
        - puts every action and check inside a top-level await test.step('title', async () => { ... }), one step
          per plan step, titled as the plan titles it; the last step checks the outcome with expect;
        - finds elements by role, label, text or test id (getByRole, getByLabel, getByText, getByTestId), never by
          CSS or XPath selectors, and never through page.evaluate;
        - waits for what it needs, never a fixed time;
        - goes to relative paths (page.goto('/clients')): the runner supplies the app's address.
        A spec breaking these rules is refused with each problem and its line: fix them and write it again.
    """.trimIndent()

    /** The opening of a turn: the app, what was seen before, the conversation, and the [instruction] of what to do now. */
    fun opening(
        state: TestChatResponse,
        root: String?,
        app: String,
        instruction: String,
        shownPages: Map<String, String>,
        knownPaths: List<String>,
    ): String = buildString {
        // When the root is null, the app name stands in as the place of the code.
        append("The app runs at ${state.origin}; its code is in ${root ?: app}.\n")
        // Sorted, so the opening does not depend on the order in which files were read.
        if (knownPaths.isNotEmpty()) append("Files read before: ${knownPaths.sorted().joinToString(", ")}\n")
        if (shownPages.isNotEmpty()) append("Pages looked at before: ${shownPages.keys.sorted().joinToString(", ")}\n")
        append("\nThe conversation so far:\n")
        // Entries that render to null, such as unknown kinds or runs without a result, are dropped
        // from the conversation.
        state.entries.mapNotNull(::line).forEach { append(it).append('\n') }
        // The instruction always comes last, after a blank line.
        append('\n').append(instruction)
    }

    /** The chat's live state: phase, plan, spec, last run, and the [draft] while no spec is kept. */
    fun live(response: TestChatResponse, draft: String?): List<LiveBlock> = listOfNotNull(
        LiveBlock("State", "Phase: ${response.phase}. Fixes left: ${response.fixesLeft}.", 0),
        response.plan?.let { LiveBlock("Plan", plan(it), 1) },
        response.spec?.let { LiveBlock("Spec", numbered(it), 2) },
        draft?.let { LiveBlock("Draft spec", numbered(it), 3) },
        response.entries.lastOrNull { it.runResult != null }?.runResult?.let { LiveBlock("Last run", run(it), 4) },
    )

    /** A run in words: its state, its steps, and where it failed. */
    fun run(run: TestChatRun): String = buildString {
        // The state first, then `: summary` when there is one.
        append(run.state)
        run.summary?.let { append(": ").append(it) }
        // Step indexes start at 0 and are shown from 1, so index 0 reads `step 1`; a step's error
        // goes in parentheses.
        run.steps.forEach { append("\n- step ${it.index + 1} ${it.title}: ${it.state}${it.error?.let { e -> " ($e)" } ?: ""}") }
        run.error?.let { append("\nError: ").append(it) }
        run.line?.let { append("\nAt line ").append(it) }
        run.snippet?.let { append('\n').append(it) }
    }

    private fun plan(plan: TestChatPlan): String = buildString {
        // An unconfirmed plan is marked as waiting for the developer.
        append(plan.title).append(if (plan.confirmed) " (confirmed)" else " (waiting for the developer)")
        plan.steps.forEachIndexed { i, step ->
            append("\n${i + 1}. ${step.title}")
            // The expectation and its source are added only where a step has them.
            step.expect?.let { append(" — expects: ").append(it) }
            step.source?.let { append(" (from ").append(it).append(')') }
        }
        plan.data?.let { append("\nData: ").append(it) }
    }

    /**
     * Numbers lines from 1, so `a` then `b` becomes `1: a` and `2: b`.
     */
    private fun numbered(code: String): String =
        code.lines().mapIndexed { i, line -> "${i + 1}: $line" }.joinToString("\n")

    /**
     * A `spec` entry does not repeat the code, which is in the live state. An `ask` entry shows
     * the question's text when present, otherwise the entry's text.
     */
    private fun line(entry: TestChatEntry): String? = when (entry.kind) {
        "person" -> "Developer: ${entry.text}"
        "said" -> "You: ${entry.text}"
        "ask", "question" -> "You asked: ${entry.question?.question ?: entry.text}"
        "plan" -> "Plan: ${entry.plan?.let(::plan)}"
        "spec" -> "A spec was kept (in the live state)."
        "run" -> entry.runResult?.let { "Run: ${run(it)}" }
        "report", "verdict" -> "Reported${entry.verdict?.let { " $it" } ?: ""}: ${entry.text}"
        "error" -> "Error: ${entry.text}"
        else -> null
    }
}
