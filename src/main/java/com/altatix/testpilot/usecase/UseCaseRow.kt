package com.altatix.testpilot.usecase

import com.altatix.client.response.TestUseCaseEdit
import com.altatix.client.response.TestUseCaseSighting

/**
 * One use case as the sheet renders it, with every sighting carried inline
 * ([sightings]).
 *
 * [formerKeys] are the keys this case held before.
 */
data class UseCaseRow(
    val project: String,
    val key: String,
    val title: String,
    val foundBy: String,
    val persona: String? = null,
    val start: String? = null,
    val asked: String? = null,
    val expected: String? = null,
    val named: String? = null,
    val edit: TestUseCaseEdit? = null,
    val approved: Boolean = false,
    val deleted: Boolean = false,
    val formerKeys: List<String> = emptyList(),
    val sightings: List<TestUseCaseSighting> = emptyList(),
    val pinned: String? = null,
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
) {
    /** The current key first, then the former keys. */
    val keys: List<String> get() = listOf(key) + formerKeys

    /** The sighting to show: the pinned one, else the first. */
    val shown: TestUseCaseSighting?
        get() = sightings.firstOrNull { it.explore == pinned } ?: sightings.firstOrNull()
}
