/*
 * A header source that never signs in and always returns null.
 */
package com.altatix.testpilot.apiexplore

internal suspend fun noHeader(fresh: Boolean): Pair<String, String>? = null
