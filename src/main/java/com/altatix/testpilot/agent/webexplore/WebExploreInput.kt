/*
 * Bundles a scan configuration with a suspending callback that receives scan events.
 */
package com.altatix.testpilot.agent.webexplore

import com.altatix.automator.scan.ScanConfig
import com.altatix.automator.scan.ScanEvent

class WebExploreInput(
    val config: ScanConfig,
    val emit: suspend (ScanEvent) -> Unit,
)
