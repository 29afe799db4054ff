package com.altatix.testpilot.agent.drafter

/**
 * What the drafter answered: a reply for the chat and the proposed use cases.
 */
data class UseCaseDrafts(
    /** Text for the chat. */
    val reply: String,
    val drafts: List<UseCaseDraft> = emptyList(),
)
