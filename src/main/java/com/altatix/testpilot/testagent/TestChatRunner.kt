package com.altatix.testpilot.testagent

import com.altatix.client.response.TestChatRun
import com.altatix.client.response.TestChatWatch
import com.altatix.testpilot.TestAccess
import kotlinx.coroutines.flow.Flow

/**
 * Runs a chat's test spec against the given origin and streams its progress.
 */
interface TestChatRunner {
    /**
     * access may be null, so implementations must also run without TestAccess.
     */
    fun run(
        chat: String,
        spec: String,
        origin: String,
        access: TestAccess?,
        watch: TestChatWatch,
    ): Flow<TestChatRun>
}
