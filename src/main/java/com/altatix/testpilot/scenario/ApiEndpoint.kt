package com.altatix.testpilot.scenario

/** An API endpoint as declared in the code. */
data class ApiEndpoint(
    val method: String,
    val path: String,
    val file: String,
    val line: Int,
    val framework: String,
)
