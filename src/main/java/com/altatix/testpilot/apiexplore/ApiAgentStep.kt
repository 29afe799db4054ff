/*
 * Wraps a single TestScanActivity so it can be passed along as an ApiExploreEvent.
 */
package com.altatix.testpilot.apiexplore

import com.altatix.client.response.TestScanActivity

data class ApiAgentStep(val activity: TestScanActivity) : ApiExploreEvent
