package com.altatix.testpilot.agent.webexplore.resume

import com.altatix.automator.scan.AriaNode
import com.altatix.automator.scan.ScreenRequest
import com.altatix.automator.web.WebStep

/**
 * One observed page as the record holds it.
 */
data class ResumedScreen(
    val key: String,
    val path: String,
    val title: String,
    val heading: String? = null,
    val picture: String,
    val actions: List<AriaNode> = emptyList(),
    val requests: List<ScreenRequest> = emptyList(),
    val depth: Int = 0,
    val status: Int = 200,
    val reachedBy: List<WebStep> = emptyList(),
)
