/*
 * Passes on, for each map the upstream emits, this project's scan to the wrapped collector.
 * Downstream gets null only when the map lacks the project and `kept` is null.
 */
package com.altatix.testpilot.explore

import com.altatix.client.response.TestScanResponse

import kotlinx.coroutines.flow.FlowCollector

class ProjectScanCollector(
    private val collector: FlowCollector<TestScanResponse?>,
    private val project: String,
    private val kept: TestScanResponse?,
) : FlowCollector<Map<String, TestScanResponse>> {
    override suspend fun emit(value: Map<String, TestScanResponse>) {
        // A map without the project key emits kept instead, so every upstream map yields exactly
        // one value.
        collector.emit(value[project] ?: kept)
    }
}
