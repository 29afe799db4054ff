// Replacement for the maker's com.altatix.automator.spec.PageScreencast: written from this project's callers.
package com.altatix.automator.spec

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.WebSocket
import java.util.Base64
import java.util.concurrent.CompletionStage
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import tools.jackson.databind.json.JsonMapper

/**
 * The frames of the page a spec's Chromium shows, through the DevTools protocol on [port]
 * (Chromium started with `--remote-debugging-port`).
 */
class PageScreencast(private val port: Int) {
    private val json = JsonMapper.builder().build()

    /**
     * Waits for the browser's first page, starts `Page.startScreencast` on it and emits every frame
     * as a JPEG; ends when the browser goes away.
     */
    fun frames(): Flow<ScreenFrame> = callbackFlow {
        val http = HttpClient.newHttpClient()
        val list = HttpRequest.newBuilder(URI("http://127.0.0.1:$port/json/list")).build()
        var address: String? = null
        while (address == null) {
            address = runCatching {
                val body = runInterruptible(Dispatchers.IO) { http.send(list, HttpResponse.BodyHandlers.ofString()).body() }
                json.readTree(body).firstOrNull { it.get("type")?.asString() == "page" }?.get("webSocketDebuggerUrl")?.asString()
            }.getOrNull()
            if (address == null) delay(200)
        }
        val ids = AtomicInteger()
        val start = AtomicInteger()
        fun startScreencast(socket: WebSocket) {
            start.set(ids.incrementAndGet())
            socket.sendText(
                """{"id":${start.get()},"method":"Page.startScreencast","params":{"format":"jpeg","quality":60,"everyNthFrame":1}}""",
                true,
            )
        }
        val listener = object : WebSocket.Listener {
            private val text = StringBuilder()

            override fun onText(socket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
                text.append(data)
                if (last) {
                    val message = json.readTree(text.toString())
                    text.setLength(0)
                    // A page only just made refuses the start ("Not attached to an active page"): ask again shortly.
                    if (message.get("id")?.asInt() == start.get() && message.has("error")) {
                        launch { delay(200); startScreencast(socket) }
                    } else if (message.get("method")?.asString() == "Page.screencastFrame") {
                        val params = message.get("params")
                        val session = params.get("sessionId").asInt()
                        socket.sendText("""{"id":${ids.incrementAndGet()},"method":"Page.screencastFrameAck","params":{"sessionId":$session}}""", true)
                        val meta = params.get("metadata")
                        trySend(
                            ScreenFrame(
                                Base64.getDecoder().decode(params.get("data").asString()),
                                meta.get("deviceWidth").asDouble().toInt(),
                                meta.get("deviceHeight").asDouble().toInt(),
                                System.currentTimeMillis(),
                            ),
                        )
                    }
                }
                socket.request(1)
                return null
            }

            override fun onClose(socket: WebSocket, statusCode: Int, reason: String): CompletionStage<*>? {
                channel.close()
                return null
            }

            override fun onError(socket: WebSocket, error: Throwable) {
                channel.close()
            }
        }
        // A page gone before the socket opened simply ends the frames.
        val socket = runCatching { http.newWebSocketBuilder().buildAsync(URI(address), listener).await() }.getOrNull()
        if (socket == null) {
            close()
            awaitClose()
            return@callbackFlow
        }
        startScreencast(socket)
        awaitClose { socket.abort() }
    }
}
