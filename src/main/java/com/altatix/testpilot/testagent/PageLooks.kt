package com.altatix.testpilot.testagent

import com.altatix.testpilot.TestAccess

internal interface PageLooks {
    /**
     * Callers must handle a null result; page defaults to 1.
     */
    suspend fun look(chat: String, origin: String, path: String, access: TestAccess?, region: String? = null, page: Int = 1): String?
    suspend fun close(chat: String)
}
