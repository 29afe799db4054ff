/*
 * Turns each pair from a flow into a send of the ledger's current coverage on a producer channel,
 * with a fixed pause after each send.
 */
package com.altatix.testpilot.agent.webexplore

import com.altatix.automator.scan.Persona
import com.altatix.automator.scan.ScanEvent
import com.altatix.automator.scan.UseCaseCoverage
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/** Sends the ledger's current coverage as an event, then waits one second. */
class CoverageEmitter(
    private val scope: ProducerScope<ScanEvent>,
    private val ledger: CoverageLedger,
) : FlowCollector<Pair<List<UseCaseCoverage>, List<Persona>>> {
    /**
     * The pair's contents are ignored and only trigger the send.
     */
    override suspend fun emit(value: Pair<List<UseCaseCoverage>, List<Persona>>) {
        scope.send(ledger.coverage)
        // Upstream emission waits until this delay ends, because emit does not return before then.
        delay(WebExploreAgent.COUNTING_MS)
    }
}
