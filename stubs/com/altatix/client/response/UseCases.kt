// Replacement for the maker's com.altatix.client.response use-case types: written from this project's callers.
package com.altatix.client.response

import com.fasterxml.jackson.annotation.JsonIgnore

/** Where a use case was seen: which explore, web or API, when and with what verdict. */
data class TestUseCaseSighting(
    val explore: String,
    val kind: String,
    val id: String,
    val at: Long,
    val title: String,
    val state: String? = null,
    val verdict: String? = null,
    val note: String? = null,
    val confirmed: Boolean = false,
    val covered: Boolean = false,
)

/** The developer's edit of a use case. */
data class TestUseCaseEdit(
    val persona: String? = null,
    val start: String? = null,
    val asked: String? = null,
    val flow: TestUseCaseFlow? = null,
)

/** Screens and links the developer added to a use case's flow. */
data class TestUseCaseFlow(
    val added: List<TestUseCaseFlowScreen> = emptyList(),
    val links: List<TestUseCaseFlowLink> = emptyList(),
) {
    /** Whether nothing was added. */
    @get:JsonIgnore
    val empty: Boolean get() = added.isEmpty() && links.isEmpty()
}

/** A screen added to a flow. */
data class TestUseCaseFlowScreen(val path: String)

/** A link added to a flow. */
data class TestUseCaseFlowLink(val from: String, val to: String, val label: String? = null)

/** A use case added by a plan. */
data class TestUseCaseAdded(
    val key: String,
    val named: String,
    val persona: String? = null,
    val asked: String? = null,
    val start: String? = null,
)

/** A use case of a project, with its state and where it was seen. */
data class TestUseCaseResponse(
    val key: String,
    val named: String,
    val foundBy: String,
    val state: String,
    val persona: String? = null,
    val verdict: String? = null,
    val approved: Boolean = false,
    val deleted: Boolean = false,
    val covered: Boolean = false,
    val similar: List<String> = emptyList(),
    val screens: List<String> = emptyList(),
    val start: String? = null,
    val asked: String? = null,
    val edit: TestUseCaseEdit? = null,
    val formerKeys: List<String> = emptyList(),
    val tests: List<String> = emptyList(),
    val explore: String? = null,
    val id: String? = null,
    val kind: String? = null,
    val pinned: String? = null,
    val sightings: List<TestUseCaseSighting> = emptyList(),
)

/** A project's use cases: the latest explore, the use cases, ghosts and the forgotten ones. */
data class TestUseCasesResponse(
    val latest: String?,
    val useCases: List<TestUseCaseResponse>,
    val ghosts: List<String>,
    val forgotten: List<TestUseCaseResponse>,
)

/** A use case the drafter proposes. */
data class TestUseCaseProposal(
    val title: String,
    val persona: String?,
    val start: String?,
    val expected: String?,
    val similar: List<String>,
    val notInCode: Boolean,
)

/** The drafter's reply in a use-case chat. */
data class TestUseCaseChatResponse(val reply: String, val proposals: List<TestUseCaseProposal>)
