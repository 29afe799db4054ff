package com.altatix.testpilot.usecase

import com.altatix.client.response.TestUseCaseSighting

/**
 * A use case found during an exploration, with the keys it was formerly known by and
 * where it was sighted.
 */
data class FoundUseCase(
    val key: String,
    val formerKeys: List<String> = emptyList(),
    val title: String,
    val foundBy: String,
    val persona: String? = null,
    val start: String? = null,
    val asked: String? = null,
    val expected: String? = null,
    val sighting: TestUseCaseSighting,
)
