package com.altatix.testpilot.agent.drafter

/**
 * What the drafter can say. Persona and start are optional.
 */
data class UseCaseDraft(
    val title: String,
    val persona: String? = null,
    val start: String? = null,
    val expected: String = "",
    val similar: List<SimilarUseCase> = emptyList(),
    val notInCode: Boolean = false,
)
