// Replacement for the maker's com.altatix.automator.spec.FreePort: written from this project's callers.
package com.altatix.automator.spec

import java.net.InetAddress
import java.net.ServerSocket

/** Finds a free port on the loopback address. */
object FreePort {
    /** A port on 127.0.0.1 that was free a moment ago. */
    fun find(): Int = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
}
