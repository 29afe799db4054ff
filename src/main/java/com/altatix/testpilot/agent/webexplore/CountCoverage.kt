/*
 * Turns the ledger's coverage changes into use-case and persona pairs, dropping repeats and empty
 * pairs, and hands them to a CoverageEmitter built from this producer scope.
 */
package com.altatix.testpilot.agent.webexplore

import com.altatix.automator.scan.ScanEvent

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter

internal suspend fun ProducerScope<ScanEvent>.countCoverage(ledger: CoverageLedger) {
    // conflate keeps only the newest pair while the emitter is still busy, so intermediate
    // coverage states may be skipped.
    CoverageMapFlow(ledger.changes).distinctUntilChanged()
        .filter { (cases, personas) -> cases.isNotEmpty() || personas.isNotEmpty() }
        .conflate()
        .collect(CoverageEmitter(this, ledger))
}
