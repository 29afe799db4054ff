package com.altatix.testpilot.agent.webexplore

import com.altatix.automator.scan.Persona
import com.altatix.automator.scan.UseCaseCoverage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Passes on the upstream pairs, skipping those whose use cases and personas are both empty. */
class FilterFlow(
    private val upstream: Flow<Pair<List<UseCaseCoverage>, List<Persona>>>,
) : Flow<Pair<List<UseCaseCoverage>, List<Persona>>> {
    override suspend fun collect(collector: FlowCollector<Pair<List<UseCaseCoverage>, List<Persona>>>) {
        // Each collection wraps its own collector in a fresh filter, so separate collections share
        // no state.
        upstream.collect(FilterCollector(collector))
    }
}
