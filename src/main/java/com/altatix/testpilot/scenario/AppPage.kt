package com.altatix.testpilot.scenario

/** A route the running app serves, as far as the code declares it. */
data class AppPage(
    val path: String,
    val file: String,
    val line: Int,
    val framework: String,
)
