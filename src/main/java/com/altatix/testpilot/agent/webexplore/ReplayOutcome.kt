package com.altatix.testpilot.agent.webexplore

/** What a replay concluded, and the screens it took to conclude it. */
data class ReplayOutcome(
    val passed: Boolean?,
    val pictures: List<String?> = emptyList(),
)
