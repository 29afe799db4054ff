package com.altatix.testpilot.agent.webexplore

/** Structured testing intent the explorer sessions are assigned out of. */
data class Charter(
    val title: String,
    /** [USER], [QA] or [PERSON]. */
    val kind: String,
    val area: String? = null,
    val start: String? = null,
    val persona: String? = null,
    val useCase: String? = null,
) {
    /**
     * Kinds are plain strings, and nothing here rejects any other value.
     */
    companion object {
        const val USER = "user"
        const val QA = "qa"
        const val PERSON = "person"
    }
}
