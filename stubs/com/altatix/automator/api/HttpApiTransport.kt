// Stands in for the maker's plain HTTP transport of com.altatix.automator.api: written from this project's callers, over java.net.http.
package com.altatix.automator.api

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/** Sends requests with the JDK's HTTP client, without cookies and without following redirects. */
class HttpApiTransport : ApiTransport {
    private val client = HttpClient.newBuilder()
        .version(HttpClient.Version.HTTP_1_1)
        .followRedirects(HttpClient.Redirect.NEVER)
        .connectTimeout(Duration.ofSeconds(10))
        .build()

    override fun send(request: ApiRequest): ApiResponse {
        val builder = HttpRequest.newBuilder(URI(request.url))
            .timeout(Duration.ofMillis(request.timeoutMs))
            .method(
                request.method,
                request.body?.let { HttpRequest.BodyPublishers.ofByteArray(it) } ?: HttpRequest.BodyPublishers.noBody(),
            )
        // The JDK sets these itself and refuses them.
        request.headers.filterKeys { it.lowercase() !in RESTRICTED }.forEach { (name, value) -> builder.header(name, value) }
        val started = System.nanoTime()
        val response = client.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray())
        return ApiResponse(response.statusCode(), response.headers().map(), response.body() ?: ByteArray(0), (System.nanoTime() - started) / 1_000_000)
    }

    override fun close() {}

    private companion object {
        val RESTRICTED = setOf("connection", "content-length", "expect", "host", "upgrade")
    }
}
