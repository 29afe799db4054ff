/*
 * Declares per-project calls to start, stop, stream, list and read API explore runs, plus fetching
 * one call's bodies by run id and call.
 */
package com.altatix.testpilot.apiexplore

import com.altatix.client.request.TestApiExploreRequest
import com.altatix.client.response.TestApiCallBodies
import com.altatix.client.response.TestApiExploreResponse
import kotlinx.coroutines.flow.Flow

interface ApiExplores : AutoCloseable {
    suspend fun start(project: String, request: TestApiExploreRequest): TestApiExploreResponse

    suspend fun stop(project: String)

    fun stream(project: String): Flow<TestApiExploreResponse?>

    suspend fun last(project: String, target: String? = null): TestApiExploreResponse?

    suspend fun list(project: String): List<TestApiExploreResponse>

    suspend fun get(project: String, id: String): TestApiExploreResponse

    suspend fun bodies(project: String, id: String, call: String): TestApiCallBodies

    /**
     * The default close does nothing, so implementations holding no resources need not override
     * it.
     */
    override fun close() {}
}
