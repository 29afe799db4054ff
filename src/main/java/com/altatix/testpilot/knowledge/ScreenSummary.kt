package com.altatix.testpilot.knowledge

/** One screen seen during a scan. */
data class ScreenSummary(
    val path: String,
    val title: String,
    val heading: String? = null,
    val purpose: String? = null,
    val status: Int = 200,
    /** The steps that reached this screen. */
    val reachedBy: List<String> = emptyList(),
)
