package com.altatix.testpilot.agent.code

import com.altatix.ai.session.SessionRefusal
import com.altatix.automator.api.ApiRequest
import com.altatix.automator.api.ApiResponse
import com.altatix.automator.api.ApiTransport
import com.altatix.automator.site.Origins
import java.util.concurrent.Executors
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * Reads the site through its API: a GET or HEAD to one of its paths, signed in or not, and the
 * response that comes back.
 *
 * Reads only. Any other method is refused by [call] rather than sent, so nothing about the API
 * is changed by it.
 *
 * Both a signed-in and a signed-out transport can be used, so what one account sees and the
 * other does not can be compared. The origin has to be a loopback address.
 */
class ApiReader(
    origin: String,
    private val signedIn: () -> ApiTransport,
    private val signedOut: () -> ApiTransport,
) : AutoCloseable {
    // All reads run on one daemon thread, so a transport is never used by two calls at once.
    private val executor =
        Executors.newSingleThreadExecutor { Thread(it, "testpilot-api-reader").apply { isDaemon = true } }
    private val thread = executor.asCoroutineDispatcher()

    // Opened the first time each account reads.
    private var inside: ApiTransport? = null
    private var outside: ApiTransport? = null

    /** The origin without trailing slashes; request paths are appended to it. */
    private val base: String

    init {
        Origins.requireLoopback(origin)
        base = origin.trimEnd('/')
    }

    /**
     * Sends a GET or HEAD to a path of the API; any other method is refused with a
     * [SessionRefusal].
     *
     * The path has to start with a single / and carry no scheme or host, so the request always
     * goes to the origin this reader was made for.
     *
     * @param signed which account; false reads what an anonymous caller gets
     */
    suspend fun call(
        method: String,
        path: String,
        signed: Boolean = true,
    ): ApiResponse {
        // Trimmed and upper-cased, so " get" counts as GET.
        val verb = method.trim().uppercase()
        if (verb !in READS) {
            throw SessionRefusal(
                "Only GET and HEAD are sent to the API while exploring; $verb is not."
            )
        }
        if (!path.startsWith("/") || path.startsWith("//") || "://" in path) {
            throw SessionRefusal(
                "$path is not a path of the API: start it with / and leave the origin out."
            )
        }
        return withContext(thread) {
            // Cancelling the caller interrupts the blocking open or send on the reader thread.
            runInterruptible {
                // Opened here, on the reader thread, so inside and outside are only read and
                // written there.
                val transport =
                    if (signed) inside ?: signedIn().also { inside = it }
                    else outside ?: signedOut().also { outside = it }
                transport.send(
                    ApiRequest(
                        verb,
                        "$base$path",
                        mapOf("Accept" to "application/json"),
                        null,
                        TIMEOUT_MS,
                    )
                )
            }
        }
    }

    /**
     * Closes both transports on the reader's own thread, after any read in progress, then stops
     * that thread.
     */
    override fun close() {
        // Failures while closing are ignored; the thread is shut down regardless.
        try {
            // Submitted to the same thread, so it waits behind any queued read and sees the
            // transports that thread opened.
            executor.submit {
                // Accounts never opened are skipped, and one failing close does not stop the
                // other.
                listOfNotNull(inside, outside).forEach { runCatching { it.close() } }
            }.get()
        } catch (_: Throwable) {
        }
        // Interrupts a running task and drops queued ones.
        executor.shutdownNow()
    }

    /**
     * [close] run interruptibly and outside cancellation, for closing from a coroutine.
     */
    suspend fun closing() = withContext(NonCancellable) { runInterruptible { close() } }

    companion object {
        const val TIMEOUT_MS = 15_000L

        /** The only methods that are sent. */
        val READS = setOf("GET", "HEAD")
    }
}
