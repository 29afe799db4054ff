/*
 * Checks spec code the agent submits and keeps it for the chat. After the phase check, the code is
 * normalized, checked by SpecCheck against the last ran spec, and its test.step count compared
 * with the confirmed plan's steps. Any failure throws SessionRefusal with the reason and keeps
 * nothing. A write after a failed run counts as a fix, capped at two, and fixesLeft is refreshed
 * after each keep.
 */
package com.altatix.testpilot.testagent

import com.altatix.ai.session.SessionRefusal
import com.altatix.ai.session.ToolArgs
import com.altatix.testpilot.spec.SpecCheck
import tools.jackson.databind.JsonNode

/**
 * Keeps a spec once it passes [SpecCheck] and has one test.step per confirmed plan step.
 */
internal class WriteSpecTool(
    private val tools: TestAgentChats.Tools,
    private val chats: TestAgentChats,
) {
    suspend operator fun invoke(args: JsonNode): String {
        if (tools.state.phase == "understand" || tools.state.phase == "planned") {
            throw SessionRefusal("The plan is not confirmed yet: propose it with propose_plan and wait for the developer.")
        }

        val chat = tools.chat
        val fixing = chat.lastRunPassed == false && tools.state.phase == "ran"
        if (fixing && chat.fixesUsed >= 2) {
            throw SessionRefusal("No fixes left: report unresolved with what you learned.")
        }
        // Trailing whitespace is cut and one newline added, so "x\n\n" and "x" are kept as the
        // same text.
        val code = ToolArgs.required(args, "code").trimEnd() + "\n"
        val problems = SpecCheck.problems(code, chat.lastRanSpec, chat.expectChangeAllowed)
        if (problems.isNotEmpty()) {
            throw SessionRefusal(
                "The spec was not kept. Fix these and write it again:\n" +
                    problems.joinToString("\n") { "- line ${it.line} [${it.rule}]: ${it.message}" },
            )
        }
        // one test.step per confirmed plan step
        val steps = SpecCheck.steps(code)
        val planned = tools.state.plan?.steps ?: emptyList()
        if (steps.size != planned.size) {
            throw SessionRefusal(
                "The spec has ${steps.size} test.step blocks and the confirmed plan " +
                    "${planned.size} steps: one test.step per plan step, in order.",
            )
        }

        // A fix is counted only after every check passes, so a refused write uses none.
        if (fixing) chat.fixesUsed += 1
        chats.keepSpec(tools.chat, code)
        tools.chat.set { it.copy(fixesLeft = 2 - tools.chat.fixesUsed) }
        return "Spec kept: ${steps.size} steps (${steps.joinToString { it.title }}). Run it with run_spec."
    }
}
