// Replacement for the maker's com.altatix.automator.auth.Credentials: written from this project's callers.
package com.altatix.automator.auth

/** An account to sign in to the tested app with. */
data class Credentials(val email: String, val password: String) {
    /** Names the account and keeps the password out. */
    override fun toString(): String = "Credentials(email=$email, password=***)"
}
