package com.altatix.testpilot.agent.webexplore.resume

import com.altatix.testpilot.agent.webexplore.Charter

/**
 * A session that was running at the recorded moment.
 */
data class ResumedSession(
    val id: String,
    val charter: Charter,
    val token: String,
    val brief: String,
)
