package com.altatix.testpilot.agent.webexplore

import com.altatix.testpilot.agent.engineer.EngineerAgent
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Routes a question from the explorer to the engineer behind a mutex, so that only one
 * conversation with the engineer runs at a time.
 *
 * The reply goes through `agent.twice`, which treats a reply starting with
 * "The engineer could not answer" as a failed attempt. If no answer comes back, the explorer
 * is told to go on with what the app shows.
 */
class AskWithJudge(
    private val lock: Mutex,
    private val agent: WebExploreAgent,
    private val ledger: CoverageLedger,
    private val engineer: EngineerAgent,
) {
    /**
     * The lock is held across every attempt, so a second question waits until the first has its
     * final answer or its fallback reply.
     */
    suspend operator fun invoke(question: String): String = lock.withLock {
        agent.twice(
            what = "An answer to an explorer",
            ledger = ledger,
            failed = { it.startsWith("The engineer could not answer") },
        ) {
            // The same question is passed to the engineer on every attempt.
            engineer.answer(question)
        }
            ?: "The engineer could not answer this time; go on with what the app shows."
    }
}
