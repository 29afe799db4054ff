/*
 * Holds the live state of one test chat: a state flow of the chat response plus per-turn
 * bookkeeping fields. add stamps each new entry with an id, which change later uses to find and
 * rewrite that entry. All edits go through MutableStateFlow.update, which reruns the transform if
 * another writer changed the state first, so concurrent edits are not lost.
 */
package com.altatix.testpilot.testagent

import com.altatix.ai.ModelChoice
import com.altatix.client.request.MediaAttachment
import com.altatix.client.response.TestChatEntry
import com.altatix.client.response.TestChatPlan
import com.altatix.client.response.TestChatResponse
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/** Live conversation state for one test chat. */
internal class TestChat(initial: TestChatResponse, val root: String?) {
    val state = MutableStateFlow(initial)
    var turn: Job? = null
    var lastRanSpec: String? = null
    var lastRunPassed: Boolean? = null
    var expectChangeAllowed: Boolean = true
    var fixesUsed: Int = 0
    val attachments = CopyOnWriteArrayList<MediaAttachment>()
    @Volatile var choice: ModelChoice? = null
    @Volatile var draft: String? = null
    @Volatile var draftFor: TestChatPlan? = null
    @Volatile var afterTurn: (() -> Unit)? = null
    val pages = ConcurrentHashMap<String, String>()
    val files: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * Starts at 0, so ids run 0, 1, 2 in the order add is called.
     */
    private val nextEntry = AtomicInteger()

    fun add(entry: TestChatEntry): Int {
        val id = nextEntry.getAndIncrement()
        state.update { it.copy(entries = it.entries + entry.copy(id = id)) }
        return id
    }

    fun change(id: Int, how: (TestChatEntry) -> TestChatEntry) {
        // An id that matches no entry leaves the list as it was.
        state.update { chat -> chat.copy(entries = chat.entries.map { if (it.id == id) how(it) else it }) }
    }

    fun set(how: (TestChatResponse) -> TestChatResponse) {
        state.update(how)
    }
}
