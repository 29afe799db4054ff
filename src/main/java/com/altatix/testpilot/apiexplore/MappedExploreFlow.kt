package com.altatix.testpilot.apiexplore

import com.altatix.client.response.TestApiExploreResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A lazy [Flow] view of [source] with each live snapshot mapped to [project]'s explore, or [kept]
 * when the project has none. Collecting it collects the underlying flow and emits every mapped element.
 */
class MappedExploreFlow(
    private val source: Flow<Map<String, TestApiExploreResponse>>,
    private val project: String,
    private val kept: TestApiExploreResponse?,
) : Flow<TestApiExploreResponse?> {

    /**
     * Each collection collects source again, so a cold source reruns its work for every collector.
     */
    override suspend fun collect(collector: FlowCollector<TestApiExploreResponse?>) {
        // Emits one element per source element, in source order.
        source.collect(ProjectResponseCollector(collector, project, kept))
    }
}
