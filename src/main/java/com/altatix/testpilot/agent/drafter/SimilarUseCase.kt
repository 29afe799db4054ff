package com.altatix.testpilot.agent.drafter

/** A similar existing use case shown for context. */
data class SimilarUseCase(val id: String, val key: String, val title: String, val similarity: Double)
