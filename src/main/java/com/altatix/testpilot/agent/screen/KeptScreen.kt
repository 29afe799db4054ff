package com.altatix.testpilot.agent.screen

import com.altatix.automator.web.WebStep

/**
 * A screen already admitted to the [ScreenAtlas], with its depth and the steps in [reachedBy]
 * that lead to it.
 */
data class KeptScreen(val path: String, val depth: Int, val reachedBy: List<WebStep>)
