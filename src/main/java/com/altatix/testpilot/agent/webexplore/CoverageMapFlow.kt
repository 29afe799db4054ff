/*
 * Presents a ScanCoverage flow as a cold flow of use-case and persona pairs; each collect call
 * collects the source anew, mapping every value through CoverageMapCollector.
 */
package com.altatix.testpilot.agent.webexplore

import com.altatix.automator.scan.Persona
import com.altatix.automator.scan.ScanCoverage
import com.altatix.automator.scan.UseCaseCoverage

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CoverageMapFlow(private val source: Flow<ScanCoverage>) : Flow<Pair<List<UseCaseCoverage>, List<Persona>>> {
    override suspend fun collect(collector: FlowCollector<Pair<List<UseCaseCoverage>, List<Persona>>>) {
        source.collect(CoverageMapCollector(collector))
    }
}
