// Replacement for the maker's com.altatix.client.response API-explore types: written from this project's callers.
package com.altatix.client.response

/** An API explore: its calls, the links between them and the use cases recorded. */
data class TestApiExploreResponse(
    val id: String,
    val project: String,
    val target: String,
    val targetName: String,
    val origin: String,
    val status: String,
    val startedAt: Long,
    val detail: String? = null,
    val writes: Boolean = false,
    val calls: List<TestApiCall> = emptyList(),
    val links: List<TestApiLink> = emptyList(),
    val useCases: List<TestApiUseCase> = emptyList(),
    val activity: List<TestScanActivity> = emptyList(),
    val endedAt: Long? = null,
    val summary: String? = null,
)

/** One call an API explore made. */
data class TestApiCall(
    val id: String,
    val method: String,
    val path: String,
    val status: Int?,
    val ms: Long,
    val answered: Long,
    val contentType: String? = null,
    val operation: String? = null,
    val source: String? = null,
)

/** The bodies of one call, kept apart from the explore. */
data class TestApiCallBodies(
    val id: String = "",
    val requestHeaders: Map<String, String> = emptyMap(),
    val requestBody: String? = null,
    val responseHeaders: Map<String, String> = emptyMap(),
    val responseBody: String? = null,
)

/** A value of one call's answer used by another call. */
data class TestApiLink(val from: String, val to: String, val name: String)

/** A use case an API explore recorded. */
data class TestApiUseCase(
    val title: String,
    val persona: String?,
    val calls: List<String>,
    val expected: String?,
    val trace: List<String>,
    val verdict: String?,
    val notes: String?,
    val id: String = java.util.UUID.randomUUID().toString(),
)
