package com.altatix.testpilot.spec

/**
 * One finding: a rule id, the line it was found on, and a message.
 */
data class SpecProblem(
    val rule: String,
    val line: Int,
    val message: String,
)
