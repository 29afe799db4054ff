package com.altatix.testpilot.testagent

import com.altatix.client.response.TestChatRun
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Keeps the latest run of a spec and shows it on its chat entry as it comes in.
 */
private class RunSpecCollector(
    private val last: Ref.ObjectRef<TestChatRun>,
    private val chat: TestChat,
    private val entry: Int,
) : FlowCollector<TestChatRun> {
    override suspend fun emit(now: TestChatRun) {
        // Stored before the entry changes; the shared ref holds the latest emitted run once the
        // flow ends.
        last.element = now
        chat.change(entry) { it.copy(runResult = now) }
    }
}
