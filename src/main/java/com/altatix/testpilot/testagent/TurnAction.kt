/*
 * Runs one agent turn for a chat. It opens a notifier work item under the owner's root, passes the
 * instruction to chats.run and marks the item done, cancelled or failed. Failures become an error
 * entry in the chat. Cancellation adds "Stopped." and propagates. Busy is always cleared, and only
 * a normal finish releases the turn and runs any queued afterTurn job.
 */
package com.altatix.testpilot.testagent

import com.altatix.client.response.TestChatEntry
import com.altatix.client.response.TestProjectResponse
import com.altatix.notification.FailureReason
import com.altatix.notification.Work

import java.util.concurrent.CancellationException

internal class TurnAction(
    private val chats: TestAgentChats,
    private val owner: TestProjectResponse,
    private val chat: TestChat,
    private val instruction: String,
) {
    suspend operator fun invoke() {
        try {
            val running = chats.notifier.begin(
                Work(
                    "test-agent",
                    "Test agent",
                    owner.root,
                )
            )
            try {
                val reply = chats.run(chat, owner, instruction)
                running.done(chats.told(reply))
            } catch (cause: CancellationException) {
                running.cancelled()
                throw cause
            } catch (cause: InterruptedException) {
                running.cancelled()
                throw cause
            } catch (
                @Suppress("TooGenericExceptionCaught") cause: Throwable,
            ) {
                // Throwables that are not Exceptions pass the outer catch, so no chat entry is
                // added and afterTurn is skipped.
                running.failed(FailureReason.of(cause))
                throw cause
            }
        } catch (cause: CancellationException) {
            chat.add(
                TestChatEntry(
                    0,
                    "error",
                    "Stopped.",
                    at = chats.now(),
                ),
            )
            throw cause
        } catch (cause: Exception) {
            // Keeps only the first message line, so "Timeout\ndetails" becomes "Timeout". With no
            // message it falls back to the class's simple name.
            val reason = cause.message?.lineSequence()?.firstOrNull() ?: cause::class.simpleName
            chat.add(
                TestChatEntry(
                    0,
                    "error",
                    "The agent stopped: $reason",
                    at = chats.now(),
                ),
            )
        } finally {
            // Always clear the busy flag once the turn ends, whatever the outcome.
            chat.set { it.copy(busy = false) }
        }
        // This runs only if no exception escaped. It is cleared before the call, so each job runs
        // once; the turn lets go of chat.turn under the lock that confirm takes.
        synchronized(chat) {
            chat.turn = null
            chat.afterTurn.also { chat.afterTurn = null }
        }?.invoke()
    }
}
