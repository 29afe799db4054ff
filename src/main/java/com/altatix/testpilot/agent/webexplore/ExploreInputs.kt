package com.altatix.testpilot.agent.webexplore

import com.altatix.testpilot.scenario.ApiEndpoint

/**
 * The read-only reference material the web explore can consult: API
 * endpoints and contracts, the app's own code searched for a phrase,
 * and server output from a window of time.
 *
 * Every capability but the endpoints defaults to "nothing".
 */
interface ExploreInputs {
    /**
     * The only member without a default, so every implementation must supply it; it may return
     * null.
     */
    suspend fun endpoints(): List<ApiEndpoint>?
    suspend fun contract(): String? = null
    /**
     * Unlike contract, the default here is an empty list rather than null.
     */
    suspend fun search(words: String): List<String>? = emptyList()

    /** Server output between [from] and [to]. */
    suspend fun serverOutput(from: Long, to: Long): List<String>? = emptyList()
}
