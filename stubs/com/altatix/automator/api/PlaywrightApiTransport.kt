// Replacement for the maker's com.altatix.automator.api.PlaywrightApiTransport: written from this project's callers.
package com.altatix.automator.api

import com.microsoft.playwright.APIRequest
import com.microsoft.playwright.APIRequestContext
import com.microsoft.playwright.Playwright
import com.microsoft.playwright.options.RequestOptions
import java.nio.file.Files
import java.nio.file.Path

/**
 * Sends requests through a Playwright request context loaded with the browser session saved in
 * [storageState] (its cookies go along). Use it on the thread that made it.
 */
class PlaywrightApiTransport(storageState: Path?) : ApiTransport {
    private val playwright = Playwright.create(Playwright.CreateOptions().setEnv(mapOf("PLAYWRIGHT_SKIP_BROWSER_DOWNLOAD" to "1")))
    private val context: APIRequestContext = playwright.request().newContext(
        APIRequest.NewContextOptions().apply { if (storageState != null && Files.exists(storageState)) setStorageStatePath(storageState) },
    )

    override fun send(request: ApiRequest): ApiResponse {
        val options = RequestOptions.create()
            .setMethod(request.method)
            .setTimeout(request.timeoutMs.toDouble())
            .setMaxRedirects(0)
            .setFailOnStatusCode(false)
        request.headers.forEach { (name, value) -> options.setHeader(name, value) }
        request.body?.let { options.setData(it) }
        val started = System.nanoTime()
        val response = context.fetch(request.url, options)
        try {
            val headers = response.headersArray().groupBy({ it.name.lowercase() }, { it.value })
            return ApiResponse(response.status(), headers, response.body() ?: ByteArray(0), (System.nanoTime() - started) / 1_000_000)
        } finally {
            response.dispose()
        }
    }

    override fun close() {
        runCatching { context.dispose() }
        playwright.close()
    }
}
