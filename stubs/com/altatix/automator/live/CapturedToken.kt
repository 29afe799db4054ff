// Replacement for the maker's com.altatix.automator.live.CapturedToken: written from this project's callers.
package com.altatix.automator.live

/** A token seen going to [origin] in the request [header] with this [value]. */
data class CapturedToken(val origin: String, val header: String, val value: String)
