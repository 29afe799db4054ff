package com.altatix.testpilot.agent.webexplore

import kotlinx.coroutines.flow.FlowCollector

/** Forwards a pair downstream unless both its use cases and its personas are empty. */
class FilterCollector<T : Any?>(
    private val downstream: FlowCollector<Pair<List<com.altatix.automator.scan.UseCaseCoverage>, List<com.altatix.automator.scan.Persona>>>,
) : FlowCollector<Pair<List<com.altatix.automator.scan.UseCaseCoverage>, List<com.altatix.automator.scan.Persona>>> {
    override suspend fun emit(value: Pair<List<com.altatix.automator.scan.UseCaseCoverage>, List<com.altatix.automator.scan.Persona>>) {
        val uses = value.first
        val personas = value.second
        // A pair is dropped only when both lists are empty; one non-empty list is enough to
        // forward it.
        if (uses.isNotEmpty() || personas.isNotEmpty()) downstream.emit(value)
    }
}
