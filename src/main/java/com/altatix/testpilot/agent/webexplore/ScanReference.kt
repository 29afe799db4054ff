/*
 * Binds one Scanner's scan to a function value that turns each ScanConfig into a ScanEvent flow.
 */
package com.altatix.testpilot.agent.webexplore

import com.altatix.automator.scan.ScanConfig
import com.altatix.automator.scan.ScanEvent
import com.altatix.automator.scan.Scanner
import kotlinx.coroutines.flow.Flow

internal fun scanReference(scanner: Scanner): (ScanConfig) -> Flow<ScanEvent> = scanner::scan
