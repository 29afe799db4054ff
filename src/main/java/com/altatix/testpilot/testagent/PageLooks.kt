package com.altatix.testpilot.testagent

import com.altatix.testpilot.TestAccess

/** Looks at the pages of a chat's app for the agent. */
interface PageLooks {
    /**
     * Callers must handle a null result; page defaults to 1.
     */
    suspend fun look(chat: String, origin: String, path: String, access: TestAccess?, region: String? = null, page: Int = 1): String?
    /** Lets go of what the chat looked with. */
    suspend fun close(chat: String)
}
