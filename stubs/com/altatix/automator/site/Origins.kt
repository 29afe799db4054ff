// Replacement for the maker's com.altatix.automator.site.Origins: written from this project's callers.
package com.altatix.automator.site

import java.net.URI

/** Checks the origins the tests may reach. */
object Origins {
    /** Throws [IllegalArgumentException] unless [origin] is http(s) on localhost, 127.x.x.x or [::1]. */
    fun requireLoopback(origin: String) {
        val uri = runCatching { URI(origin.trim()) }.getOrNull()
        val scheme = uri?.scheme?.lowercase()
        require(uri != null && (scheme == "http" || scheme == "https") && uri.host != null) {
            "$origin is not an http(s) address such as http://127.0.0.1:3000."
        }
        val host = uri.host.lowercase().removeSurrounding("[", "]")
        val loopback = host == "localhost" || host == "::1" || host == "0:0:0:0:0:0:0:1" ||
            Regex("""127\.\d{1,3}\.\d{1,3}\.\d{1,3}""").matches(host)
        require(loopback) { "$origin is not on this machine: tests reach only localhost, 127.0.0.1 or [::1]." }
    }
}
