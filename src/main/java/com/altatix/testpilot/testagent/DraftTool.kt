package com.altatix.testpilot.testagent

import com.altatix.ai.session.SessionRefusal
import com.altatix.ai.session.ToolArgs
import com.altatix.testpilot.spec.SpecCheck

import tools.jackson.databind.JsonNode

/** Keeps the spec drafted for the shown plan; it runs once confirmed. */
internal suspend fun draftTool(
    tools: TestAgentChats.Tools,
    args: JsonNode,
): String {
    val plan = tools.state.plan
        ?: throw SessionRefusal("Propose the plan first, with propose_plan.")
    // A draft is accepted only while the plan is shown or confirmed. Any other phase refuses it.
    if (tools.state.phase != "planned" && tools.state.phase != "confirmed") {
        throw SessionRefusal("A draft is written right after a plan is shown. Use write_spec now.")
    }
    // Trailing whitespace is trimmed and one newline is added, so "a\n\n " becomes "a\n".
    val spec = ToolArgs.required(args, "code").trimEnd() + "\n"
    // A draft with problems is not kept.
    val problems = SpecCheck.problems(spec)
    if (problems.isNotEmpty()) {
        throw SessionRefusal("The draft was not kept. Fix these and draft it again:\n" +
            problems.joinToString("\n") { "- line ${it.line} [${it.rule}]: ${it.message}" })
    }
    // One test.step per plan step, in order.
    val steps = SpecCheck.steps(spec)
    // A step count that differs from the plan's is refused before anything is kept.
    if (steps.size != plan.steps.size) {
        throw SessionRefusal(
            "The draft has ${steps.size} test.step blocks and the plan ${plan.steps.size} steps: one test.step per plan step, in order.",
        )
    }
    tools.chat.draft = spec
    // Remember the plan this draft was written for.
    tools.chat.draftFor = plan.copy(confirmed = false)
    return "Draft kept: ${steps.size} steps. It runs when the developer confirms the plan."
}
