package com.altatix.testpilot.plan

/** A reply in the plan dialogue and the tests it proposes. */
data class PlanAnswer(
    val reply: String,
    val tests: List<PlannedTest>,
    /** Test name → the source that justifies it. */
    val sources: Map<String, String> = emptyMap(),
)
