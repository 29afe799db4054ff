package com.altatix.testpilot.apiexplore

import com.altatix.client.response.TestApiExploreResponse

import kotlinx.coroutines.flow.FlowCollector

/** Maps each live snapshot to the project's response, falling back to the kept one when it is missing. */
internal class ProjectResponseCollector(
    private val collector: FlowCollector<TestApiExploreResponse?>,
    private val project: String,
    private val kept: TestApiExploreResponse?,
) : FlowCollector<Map<String, TestApiExploreResponse>> {
    /**
     * Every snapshot emits: when the project is absent, the kept response is sent rather than
     * skipped.
     */
    override suspend fun emit(value: Map<String, TestApiExploreResponse>) {
        collector.emit(value[project] ?: kept)
    }
}
