package com.altatix.testpilot.explore

import com.altatix.client.response.TestUseCaseAdded
import com.altatix.client.response.TestUseCaseCoverage
import com.altatix.client.response.TestUseCaseFlow

/**
 * A scan's use cases: what the walk found, and those the person added.
 */
data class UseCasePlan(
    val walked: Map<String, List<TestUseCaseCoverage>> = emptyMap(),
    val added: List<TestUseCaseAdded> = emptyList(),
    /** The screens and links the person corrected, per walked use case key. */
    val flows: Map<String, TestUseCaseFlow> = emptyMap(),
) {

    /**
     * Flows never count: with no walked or added use cases the plan is empty, even when it holds
     * corrections.
     */
    val empty: Boolean get() = walked.values.all { it.isEmpty() } && added.isEmpty()
}
