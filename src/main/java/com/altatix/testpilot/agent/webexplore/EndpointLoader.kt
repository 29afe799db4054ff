/*
 * Returns the API endpoint list obtained by suspending on AppSource.endpoints().
 */
package com.altatix.testpilot.agent.webexplore

import com.altatix.testpilot.scenario.ApiEndpoint
import com.altatix.testpilot.scenario.AppSource

private suspend fun loadEndpoints(source: AppSource): List<ApiEndpoint> = source.endpoints()
