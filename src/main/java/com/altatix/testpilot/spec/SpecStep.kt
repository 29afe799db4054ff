package com.altatix.testpilot.spec

/** One step of a spec: its index, title and line span. */
data class SpecStep(
    val index: Int,
    val title: String,
    val startLine: Int,
    val endLine: Int,
)
