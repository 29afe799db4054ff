package com.altatix.testpilot.agent.webexplore

import com.altatix.automator.scan.Persona
import com.altatix.automator.scan.UseCaseCoverage
import kotlinx.coroutines.flow.FlowCollector

/** Forwards a pair downstream unless both its use cases and its personas are empty. */
class FilterCollector(
    private val downstream: FlowCollector<Pair<List<UseCaseCoverage>, List<Persona>>>,
) : FlowCollector<Pair<List<UseCaseCoverage>, List<Persona>>> {
    override suspend fun emit(value: Pair<List<UseCaseCoverage>, List<Persona>>) {
        val uses = value.first
        val personas = value.second
        // A pair is dropped only when both lists are empty; one non-empty list is enough to
        // forward it.
        if (uses.isNotEmpty() || personas.isNotEmpty()) downstream.emit(value)
    }
}
