package com.altatix.testpilot.facts

/**
 * Equality compares all four fields, including the whole aligned code node.
 */
data class AlignedElement(
    val role: String,
    val name: String,
    val code: OutlineNode,       // the code element it was aligned with
    val by: String,              // how it was aligned
)
