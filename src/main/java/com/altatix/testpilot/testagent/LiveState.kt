/*
 * Builds the live blocks at the end of a turn from the chat's current state and draft, read again
 * on every call.
 */
package com.altatix.testpilot.testagent

import com.altatix.ai.session.LiveBlock

/**
 * The live blocks at the end of a turn: the chat's state, and its draft while no spec is kept.
 */
internal class LiveState(
    private val chat: TestChat,
) {
    suspend operator fun invoke(): List<LiveBlock> {
        val response = chat.state.value
        val draft = chat.draft
        // Once a spec is kept, the draft is left out of the live blocks.
        return TestAgentPrompt.live(response, if (chat.state.value.spec == null) draft else null)
    }
}
