/*
 * Wraps the companion's explorePage as a suspending function value from ScanConfig to ExplorePage.
 */
package com.altatix.testpilot.agent.webexplore

import com.altatix.automator.scan.ScanConfig
import com.altatix.automator.web.ExplorePage

internal fun explorePageReference(
    companion: WebExploreAgent.Companion,
): suspend (ScanConfig) -> ExplorePage = companion::explorePage
