/*
 * Holds a drafting request: required words, with optional knowledge, pages and conversation lines.
 */
package com.altatix.testpilot.agent.drafter

import com.altatix.testpilot.knowledge.AppKnowledge
import com.altatix.testpilot.scenario.AppPage

/**
 * Only words is required; other fields default to null or empty lists.
 */
data class UseCaseDraftRequest(
    val words: String,
    val knowledge: AppKnowledge? = null,
    val pages: List<AppPage> = emptyList(),
    val conversation: List<String> = emptyList(),
)
