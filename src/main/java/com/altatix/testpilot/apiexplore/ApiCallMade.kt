/*
 * Bundles one TestApiCall with its TestApiCallBodies and a list of TestApiLink values into a
 * single ApiExploreEvent.
 */
package com.altatix.testpilot.apiexplore

import com.altatix.client.response.TestApiCall
import com.altatix.client.response.TestApiCallBodies
import com.altatix.client.response.TestApiLink

data class ApiCallMade(
    val call: TestApiCall,
    val bodies: TestApiCallBodies,
    val links: List<TestApiLink>,
) : ApiExploreEvent
