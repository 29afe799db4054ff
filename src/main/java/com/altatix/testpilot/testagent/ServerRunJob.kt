package com.altatix.testpilot.testagent

import com.altatix.client.response.TestChatEntry
import com.altatix.client.response.TestProjectResponse
import com.altatix.notification.FailureReason
import com.altatix.notification.Work
import java.util.concurrent.CancellationException

/* Runs the kept spec as notified work; a run that did not pass goes back to the agent to judge when [judge] is set. */
internal class ServerRunJob(
    private val chats: TestAgentChats,
    private val owner: TestProjectResponse,
    private val chat: TestChat,
    private val judge: Boolean,
) {
    suspend operator fun invoke() {
        // Set only when a run completes; a run that threw leaves it false, so no judge turn
        // follows.
        var failed = false
        try {
            val running = chats.notifier.begin(Work("test-agent", "Test run", owner.root))
            try {
                val run = chats.runSpec(chat, owner)
                if (run.state == "passed") {
                    val steps = run.steps.size
                    val name = chat.state.value.plan?.title ?: "the test"
                    chat.add(
                        TestChatEntry(
                            0,
                            kind = "verdict",
                            text = "All $steps steps passed: $name.",
                            verdict = "passed",
                            at = chats.now(),
                        ),
                    )
                }
                failed = run.state != "passed"
                running.done(TestAgentPrompt.run(run))
            } catch (e: CancellationException) {
                running.cancelled()
                throw e
            } catch (e: InterruptedException) {
                running.cancelled()
                throw e
            } catch (e: Throwable) {
                // Any other throwable marks the work failed and goes on to the outer handlers.
                running.failed(FailureReason.of(e))
                throw e
            }
        } catch (e: CancellationException) {
            // The finally block still clears the busy flag before this is rethrown.
            chat.add(TestChatEntry(0, kind = "error", text = "Stopped.", at = chats.now()))
            throw e
        } catch (e: Exception) {
            // one error entry in the chat instead of a thrown failure
            val detail = e.message?.lineSequence()?.firstOrNull() ?: e::class.simpleName
            chat.add(TestChatEntry(0, kind = "error", text = "The run stopped: $detail", at = chats.now()))
        } finally {
            // always clear the busy flag
            chat.set { it.copy(busy = false) }
        }
        // a run that did not pass goes back to the agent to judge
        if (failed && judge) {
            // Runs after busy is cleared, and only for a completed run that did not pass.
            chats.turn(
                chat,
                owner,
                "The spec of the confirmed plan ran and did not pass (the run is above, and in the live " +
                    "state). Judge it: if the test is wrong, fix it with write_spec and run it with " +
                    "run_spec; if the app is wrong, report bug; if it could not run, report could-not-run.",
            )
        }
    }
}
