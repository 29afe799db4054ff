/*
 * Value type pairing a state string with step result responses and written steps.
 */
package com.altatix.testpilot.web

import com.altatix.client.request.TestWebStep
import com.altatix.client.response.TestStepResultResponse

data class WebResult(
    val state: String,
    val steps: List<TestStepResultResponse>,
    val written: List<TestWebStep>?,
)
