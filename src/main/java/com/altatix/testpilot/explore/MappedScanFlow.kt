/*
 * A cold flow that narrows a flow of per-project scan maps to one project's scan, with `kept` as
 * the fallback. It holds no state, so each collector starts its own collection of the upstream.
 */
package com.altatix.testpilot.explore

import com.altatix.client.response.TestScanResponse

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect wraps its collector so only this project's entry from each upstream map is emitted.
 */
class MappedScanFlow(
    private val flow: Flow<Map<String, TestScanResponse>>,
    private val project: String,
    private val kept: TestScanResponse?,
) : Flow<TestScanResponse?> {
    /**
     * Every collect wraps the downstream collector anew and collects the upstream flow through it.
     */
    override suspend fun collect(collector: FlowCollector<TestScanResponse?>) {
        flow.collect(ProjectScanCollector(collector, project, kept))
    }
}
