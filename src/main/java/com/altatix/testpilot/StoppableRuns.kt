package com.altatix.testpilot

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

/**
 * Runs work in a coroutine its caller can stop, by `id`.
 *
 * [run] parks `work` at `id`. [stop] cancels it. A stopped run surfaces as a
 * 409 [TestPilotException].
 */
class StoppableRuns(private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)) {
    private val going = ConcurrentHashMap<String, Deferred<*>>()

    /**
     * Runs [work] under `id`, and rejects it if something is already running there.
     */
    suspend fun <T> run(
        id: String,
        work: suspend () -> T,
    ): T {
        // The work starts only once the id is claimed (await starts it), so a rejected duplicate
        // never begins. It is cancelled, never awaited.
        val job = scope.async(start = CoroutineStart.LAZY) { work() }
        if (going.putIfAbsent(id, job) != null) {
            job.cancel()
            throw TestPilotException(409, "This test is already running.")
        }
        return try {
            job.await()
        } catch (e: CancellationException) {
            // The work was stopped while the caller is still active: answer 409
            // instead of passing the cancellation on.
            if (job.isCancelled && currentCoroutineContext().isActive) {
                throw TestPilotException(409, "Stopped.")
            }
            // A caller that was itself cancelled gets its cancellation back unchanged.
            throw e
        } finally {
            // This removes the entry only while it is still this job, so a newer run under the
            // same id stays in place.
            going.remove(id, job)
            // Whatever happened to it, nothing of this run keeps running.
            job.cancel()
        }
    }

    /** Stops the run under `id`. The request that started it answers 409. */
    fun stop(id: String) {
        // Does nothing when no run holds id.
        going[id]?.cancel()
    }

    /** Stops every run and frees the scope. */
    fun close() = scope.cancel()
}
