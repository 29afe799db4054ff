package com.altatix.testpilot.apiexplore

import com.altatix.automator.api.ApiRequest
import com.altatix.automator.api.ApiResponse
import com.altatix.automator.api.ApiTransport
import com.altatix.automator.site.Origins
import com.altatix.client.Json
import com.altatix.client.response.TestApiCall
import com.altatix.client.response.TestApiCallBodies
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import tools.jackson.databind.JsonNode

// Sends an ApiRequest for a method and path the caller chose, through the given transport.
// The origin it sends to must be loopback - a caller cannot point the app at another host.
// On a 401 this layer re-presents a freshly asked header - once, and only when the server
// actually turned a call away and a header exists at all.
class ApiCaller(
    private val origin: String,
    // Creates the transport to drive; called lazily on the first call, on this caller's own
    // thread.
    private val transport: () -> ApiTransport,
    // The login header as a name/value pair, or null when there is none. `fresh` asks for a
    // renewed one after the server refused the call.
    private val header: suspend (fresh: Boolean) -> Pair<String, String>? = { null },
    // The operations the API describes, to name the one each call reached.
    private val operations: List<ApiOperation> = emptyList(),
) : AutoCloseable {

  // ONE daemon thread, owned here: the transport opens lazily on that thread, and every call
  // and the close run on it too.
  private val executor: ExecutorService =
      Executors.newSingleThreadExecutor { work ->
        Thread(work, "testpilot-api-explore").apply { isDaemon = true }
      }
  // Every use of `open` runs on this single thread, so it needs no locking.
  private val thread: ExecutorCoroutineDispatcher = executor.asCoroutineDispatcher()

  // The raw transport, created on first call and kept open until `close`.
  private var open: ApiTransport? = null

  init {
    Origins.requireLoopback(origin) // fail fast on a non-loopback origin
  }

  // What went out and what came back. The headers are what went out too, the login token
  // masked.
  class Sent(
      val url: String,
      val headers: Map<String, String>,
      val response: ApiResponse,
  )

  // One call of the agent, kept as [id]: what it reached, its bodies, its answer's text and the ids
  // the answer gave, by field.
  class Made(
      val call: TestApiCall,
      val bodies: TestApiCallBodies,
      val answer: String,
      val ids: Map<String, List<String>>,
  )

  // Sends the call and keeps it as [id], with the operation it reached.
  suspend fun call(id: String, method: String, path: String, body: String?): Made {
    val sent = send(method, path, body)
    val response = sent.response
    val answer = response.body.toString(Charsets.UTF_8)
    val operation = operations.firstOrNull { it.matches(method, path) }
    val call = TestApiCall(
        id, method.uppercase(), path, response.status, response.elapsedMs, response.body.size.toLong(),
        response.header("Content-Type"), operation?.key, operation?.source,
    )
    val bodies = TestApiCallBodies(
        id, sent.headers, body, response.headers.mapValues { it.value.joinToString(", ") }, answer,
    )
    val ids = LinkedHashMap<String, MutableList<String>>()
    // Ids are the values of fields named id, or ending in Id or _id, at any depth.
    fun walk(node: JsonNode) {
      if (node.isArray) node.forEach { walk(it) }
      if (!node.isObject) return
      node.properties().forEach { (field, value) ->
        if ((field == "id" || field.endsWith("Id") || field.endsWith("_id")) && (value.isString || value.isIntegralNumber)) {
          ids.getOrPut(field) { mutableListOf() }.add(value.asString())
        } else {
          walk(value)
        }
      }
    }
    runCatching { Json.mapper.readTree(answer) }.getOrNull()?.let { walk(it) }
    return Made(call, bodies, answer, ids)
  }

  // The path is a path - the origin belongs to the API - and stays one after joining: it leads
  // with a single slash and holds no scheme. A 401 is answered once with a freshly asked header.
  suspend fun send(method: String, path: String, body: String?): Sent {
    require(path.startsWith("/") && !path.startsWith("//") && !path.contains("://")) {
      "$path is not a path of the API: start it with / and leave the address out."
    }
    val url = "${origin.trimEnd('/')}$path"
    val first = sendOnce(url, body, method, fresh = false)
    /**
     * Retries only when there was a header to renew. Without one, a second call would be the same
     * unauthenticated request.
     */
    if (first.response.status != 401 || header(false) == null) return first
    // A failed retry or a second 401 leaves the first answer as the result; a cancellation goes on.
    val second = runCatching { sendOnce(url, body, method, fresh = true) }
        .onFailure { if (it is CancellationException) throw it }.getOrNull()
    /**
     * A failed retry or a second 401 is dropped, and the original answer is returned.
     */
    return if (second == null || second.response.status == 401) first else second
  }

  private suspend fun sendOnce(
      url: String,
      body: String?,
      method: String,
      fresh: Boolean,
  ): Sent {
    val auth = header(fresh)
    val headers =
        buildMap {
          put("Accept", "application/json")
          // Content-Type only when there is a body to describe.
          if (body != null) put("Content-Type", "application/json")
          if (auth != null) put(auth.first, auth.second)
        }
    val response =
        withContext(thread) {
          // A blocking send here can be interrupted when the coroutine is cancelled.
          runInterruptible {
            // The connection a previous call left open serves this one too; it dies with the
            // caller.
            val api = open ?: transport().also { open = it }
            val verb = method.uppercase()
            val bytes = body?.toByteArray(Charsets.UTF_8)
            api.send(ApiRequest(verb, url, headers, bytes, TIMEOUT_MS))
          }
        }
    // The record shows what went out with the login token masked, while any other header reads
    // exactly as it was sent.
    return Sent(url, headers.mapValues { (name, value) ->
      if (auth != null && name == auth.first) "(the API's token)" else value
    }, response)
  }

  // Runs on the call thread and waits for it. A failing close still reaches shutdownNow.
  override fun close() {
    // On the connection's own thread.
    runCatching { executor.submit { open?.let { runCatching { it.close() } } }.get() }
    executor.shutdownNow()
  }

  // Runs close() interruptibly and without being cancelled, for callers that must not block on
  // it.
  suspend fun closing() {
    // Close still finishes when the calling coroutine is already cancelled.
    withContext(NonCancellable) { runInterruptible { close() } }
  }

  companion object {
    // Timeout of each request.
    const val TIMEOUT_MS = 30_000L
  }
}
