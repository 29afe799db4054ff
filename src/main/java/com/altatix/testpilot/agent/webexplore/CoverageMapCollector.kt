/*
 * Adapts a collector of use-case and persona pairs so that it can collect whole ScanCoverage
 * values, forwarding each value's two lists as one pair.
 */
package com.altatix.testpilot.agent.webexplore

import com.altatix.automator.scan.Persona
import com.altatix.automator.scan.ScanCoverage
import com.altatix.automator.scan.UseCaseCoverage

import kotlinx.coroutines.flow.FlowCollector

internal class CoverageMapCollector(private val downstream: FlowCollector<Pair<List<UseCaseCoverage>, List<Persona>>>) : FlowCollector<ScanCoverage> {
    override suspend fun emit(value: ScanCoverage) {
        downstream.emit(value.useCases to value.personas)
    }
}
