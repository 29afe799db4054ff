package com.altatix.testpilot.agent.webexplore

import java.util.concurrent.CancellationException

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Runs explorer sessions side by side out of a charter queue, never more
 * than [parallel] at once; the rest wait their turn.
 */
class CharterPool(private val parallel: Int) {

    init {
        require(parallel in 1..8) { "1 to 8 explorer sessions may run side by side." }
    }

    /**
     * Runs every charter, [parallel] at a time. A charter that throws gives back
     * what [error] makes of the exception; without [error], or when it returns
     * null, the exception is rethrown and aborts the run. [failed] marks a result
     * whose charter earns one retry at the back of the queue, and [out] stops
     * starting new work without cancellation: sessions already running carry on.
     *
     * Charters that could step on each other (see [Charters.collide]) never run
     * alongside each other: a colliding charter waits its turn and later charters
     * may jump it. Results are collected in the order the charters finish.
     */
    suspend fun <T> run(
        charters: List<Charter>,
        out: () -> Boolean = { false },
        failed: (T) -> Boolean = { false },
        error: ((Charter, Exception) -> T)? = null,
        runOne: suspend (Charter) -> T,
    ): List<T> = coroutineScope {
        // A charter is retried at most once: a retry can fail again and must not
        // come around a second time.
        val queue = ArrayDeque(charters)
        val running = mutableListOf<Charter>()
        val retried = mutableSetOf<Charter>()
        // Unlimited capacity means a finishing session never suspends waiting for this loop to
        // receive.
        val finished = Channel<Pair<Charter, T>>(Channel.UNLIMITED)
        val results = mutableListOf<T>()
        while (true) {
            // When the pool is full or out() holds, next is null and the loop waits for a session
            // to finish.
            val next = if (running.size < parallel && !out()) {
                // This takes the first queued charter that collides with nothing running, so a
                // blocked charter can be overtaken.
                queue.firstOrNull { candidate -> running.none { Charters.collide(it, candidate) } }
            } else {
                null
            }
            if (next != null) {
                queue.remove(next)
                running.add(next)
                launch {
                    val result = try {
                        runOne(next)
                    } catch (cancelled: CancellationException) {
                        // Cancellation is rethrown, never handed to error.
                        throw cancelled
                    } catch (failure: Exception) {
                        // If this rethrows, the coroutineScope fails and cancels every sibling
                        // session.
                        error?.invoke(next, failure) ?: throw failure
                    }
                    finished.send(next to result)
                }
            } else if (running.isEmpty()) {
                // Nothing is startable and nothing is running; with out() set, charters still
                // queued are dropped.
                break
            } else {
                val (charter, result) = finished.receive()
                running.remove(charter)
                results.add(result)
                // retried.add returns false the second time, so a charter is requeued at most
                // once.
                if (failed(result) && retried.add(charter)) queue.addLast(charter)
            }
        }
        results
    }
}
