/*
 * Wraps the companion's replayed as a suspending function value giving a nullable ReplayOutcome
 * per config and coverage.
 */
package com.altatix.testpilot.agent.webexplore

import com.altatix.automator.scan.ScanConfig
import com.altatix.automator.scan.UseCaseCoverage

internal fun replayedReference(
    companion: WebExploreAgent.Companion,
): suspend (ScanConfig, UseCaseCoverage) -> ReplayOutcome? = companion::replayed
