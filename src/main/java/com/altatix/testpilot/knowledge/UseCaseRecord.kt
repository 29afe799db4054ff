/*
 * Models one use case as an immutable value that keeps its text, evidence, trace parts and written
 * web steps together.
 */
package com.altatix.testpilot.knowledge

import com.altatix.client.request.TestWebStep

/**
 * Only id, title, foundBy and state are required; other fields default to null, false or empty
 * lists, and the nullable agrees and proven keep null distinct from false.
 */
data class UseCaseRecord(
    val id: String,
    val title: String,
    val persona: String? = null,
    val area: String? = null,
    val foundBy: String,
    val verdict: String? = null,
    val state: String,
    val reason: String? = null,
    val condition: String? = null,
    val start: String? = null,
    val commits: Boolean = false,
    val evidence: List<String> = emptyList(),
    val trace: List<TracePart> = emptyList(),
    val expected: String? = null,
    val observed: String? = null,
    val serverOutput: List<String> = emptyList(),
    val agrees: Boolean? = null,
    val differences: List<String> = emptyList(),
    val steps: List<String> = emptyList(),
    val written: List<TestWebStep> = emptyList(),
    val proven: Boolean? = null
)
