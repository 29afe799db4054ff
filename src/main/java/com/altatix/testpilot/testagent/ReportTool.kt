package com.altatix.testpilot.testagent

import com.altatix.ai.session.SessionRefusal
import com.altatix.ai.session.ToolArgs
import com.altatix.client.response.TestChatEntry

import tools.jackson.databind.JsonNode

/** Reports the verdict on the last run: passed, or a bug. */
internal suspend fun reportTool(
    tools: TestAgentChats.Tools,
    chats: TestAgentChats,
    args: JsonNode,
): String {
    val verdict = ToolArgs.required(args, "verdict")
    // A null lastRunPassed means nothing has run, so no verdict is accepted.
    val passed = tools.chat.lastRunPassed ?: throw SessionRefusal("Nothing has run yet.")
    // The verdict must agree with the last run: no passing a run that failed,
    // no bug for a run that passed.
    if (verdict == "passed" && !passed) throw SessionRefusal("The last run did not pass.")
    // Any verdict other than passed or bug skips both checks and is recorded as given.
    if (verdict == "bug" && passed) {
        throw SessionRefusal("The last run passed: there is no failure to report as a bug.")
    }
    tools.chat.add(TestChatEntry(
        0, kind = "verdict", text = ToolArgs.required(args, "summary"), verdict = verdict, at = chats.now(),
    ))
    return "Reported $verdict."
}
