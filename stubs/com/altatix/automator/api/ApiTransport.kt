// Replacement for the maker's com.altatix.automator.api.ApiTransport, ApiRequest and ApiResponse: written from this project's callers.
package com.altatix.automator.api

/** Sends one HTTP request and waits for the answer (blocking). */
interface ApiTransport : AutoCloseable {
    /** Sends [request]; throws when it cannot be sent or no answer comes in time. */
    fun send(request: ApiRequest): ApiResponse
}

/** One request: [method], full [url], [headers], an optional [body] and a timeout in ms. */
class ApiRequest(val method: String, val url: String, val headers: Map<String, String>, val body: ByteArray?, val timeoutMs: Long)

/** One answer: [status], [headers] by name, the [body] bytes and how long it took. */
class ApiResponse(val status: Int, val headers: Map<String, List<String>>, val body: ByteArray, val elapsedMs: Long) {
    /** The first value of the header [name], in any case; null when it is not there. */
    fun header(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.firstOrNull()
}
