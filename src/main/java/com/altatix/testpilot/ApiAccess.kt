package com.altatix.testpilot

import com.altatix.automator.auth.Credentials
import com.altatix.client.response.TestApiAuth

/**
 * The live-API sign-in a run carries into its web checks: the signed auth header, the request
 * token, and the credentials the browser reuses to sign in. [token] and [login] are null when
 * only the header is present.
 *
 * [toString] redacts the token and credentials and reports only what was carried.
 */
data class ApiAccess(
    val auth: TestApiAuth,
    val token: String? = null,
    val login: Credentials? = null,
) {
    /**
     * Replaces the data-class default, which would print the token and the credentials; only the
     * header, whether a token exists, and the login email appear.
     */
    override fun toString(): String =
        "ApiAccess(header=${auth.header}, token=${if (token != null) "kept" else "none"}, " +
            "login=${login?.email ?: "none"})"
}
