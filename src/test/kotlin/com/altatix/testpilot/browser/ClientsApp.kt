package com.altatix.testpilot.browser

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.atomic.AtomicInteger

/** A small app on 127.0.0.1 for the browser tests: a sign-in form, a list page, a form page and links. */
class ClientsApp : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** How many times a client was saved (POST /clients). */
    val saves = AtomicInteger()

    /** The app's address. */
    val origin: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        // use closes each exchange after handle returns, so the routes never close it themselves.
        server.createContext("/") { ex -> ex.use { handle(it) } }
        server.start()
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        // Signed in when any Cookie header contains sid=ok; this is a plain substring check.
        val signedIn = ex.requestHeaders["Cookie"].orEmpty().any { "sid=ok" in it }
        when {
            path == "/login" && ex.requestMethod == "POST" -> {
                val form = form(ex)
                // A wrong pair shows the sign-in page again, with status 200 and an alert.
                if (form["email"] == "ann@example.com" && form["password"] == "secret") {
                    ex.responseHeaders.add("Set-Cookie", "sid=ok; Path=/")
                    redirect(ex, "/clients")
                } else page(ex, "Sign in", login("<p role=\"alert\">Wrong email or password</p>"))
            }
            path == "/login" -> page(ex, "Sign in", login(""))
            // The /login routes come before this check, so the sign-in page stays reachable when
            // signed out; every later route needs the cookie.
            !signedIn -> redirect(ex, "/login")
            path == "/" -> redirect(ex, "/clients")
            // A POST counts one save and redirects to ?saved=1, which adds the Saved heading to
            // the list page.
            path == "/clients" && ex.requestMethod == "POST" -> { saves.incrementAndGet(); redirect(ex, "/clients?saved=1") }
            path == "/clients" -> page(
                ex, "Clients",
                (if (ex.requestURI.query == "saved=1") "<h2>Saved</h2>" else "") +
                    "<h1>Clients</h1><ul><li><a href=\"/clients/1\">Acme</a></li></ul>" +
                    "<a href=\"/clients/new\">New client</a> <a href=\"/logout\">Sign out</a>",
            )
            path == "/clients/new" -> page(
                ex, "New client",
                "<h1>New client</h1><form method=\"post\" action=\"/clients\"><label>Name <input name=\"name\"></label>" +
                    "<button type=\"submit\">Save</button></form><a href=\"/clients\">Back</a>",
            )
            path == "/clients/1" -> page(ex, "Acme", "<h1>Acme</h1><a href=\"/clients\">Back</a>")
            else -> page(ex, "Not found", "<h1>Not found</h1>", 404)
        }
    }

    private fun login(alert: String) =
        "<h1>Sign in</h1>$alert<form method=\"post\" action=\"/login\"><label>Email <input name=\"email\" type=\"email\"></label>" +
            "<label>Password <input name=\"password\" type=\"password\"></label><button type=\"submit\">Sign in</button></form>"

    private fun form(ex: HttpExchange): Map<String, String> =
        ex.requestBody.readBytes().decodeToString().split('&').filter { '=' in it }.associate {
            val (k, v) = it.split('=', limit = 2)
            k to URLDecoder.decode(v, Charsets.UTF_8)
        }

    private fun redirect(ex: HttpExchange, to: String) {
        ex.responseHeaders.add("Location", to)
        // -1 means the response has no body.
        ex.sendResponseHeaders(303, -1)
    }

    private fun page(ex: HttpExchange, title: String, body: String, status: Int = 200) {
        val html = "<!doctype html><html><head><title>$title</title></head><body>$body</body></html>".toByteArray()
        ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        ex.sendResponseHeaders(status, html.size.toLong())
        ex.responseBody.write(html)
    }

    /**
     * stop(0) returns without waiting for exchanges in progress.
     */
    override fun close() = server.stop(0)
}
