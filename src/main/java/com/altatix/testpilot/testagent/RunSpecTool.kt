/*
 * Tool entry that runs the chat's spec through runSpec once the phase is neither planned nor
 * understand, and describes the run for the agent.
 */
package com.altatix.testpilot.testagent

import com.altatix.ai.session.SessionRefusal
import tools.jackson.databind.JsonNode

/**
 * Runs the current spec. Refused until the plan is confirmed.
 */
internal class RunSpecTool(
    private val tools: TestAgentChats.Tools,
    private val chats: TestAgentChats,
) {
    suspend operator fun invoke(args: JsonNode): String {
        if (tools.state.phase == "planned" || tools.state.phase == "understand") {
            throw SessionRefusal("The plan is not confirmed.")
        }
        val last = chats.runSpec(tools.chat, tools.owner)
        // With fixesUsed at 1, a failed run appends "Fixes left: 1."
        return "The spec ran: ${TestAgentPrompt.run(last)}" +
            if (last.state == "failed") "\nFixes left: ${2 - tools.chat.fixesUsed}." else ""
    }
}
