package com.altatix.testpilot

import com.altatix.automator.auth.Credentials
import java.nio.file.Path

/**
 * What a test needs to run against the app: its [origin], the saved [session],
 * and optionally an [account] and [api] access.
 *
 * [toString] shows only the account's e-mail, never its credentials.
 */
data class TestAccess(
    val origin: String,
    val session: Path,
    val account: Credentials? = null,
    val api: ApiAccess? = null,
) {
    /**
     * A data class would print every property. This keeps the credentials out of logs.
     */
    override fun toString() = "TestAccess(origin=$origin, session=$session, account=${account?.email ?: "none"}, api=$api)"
}
