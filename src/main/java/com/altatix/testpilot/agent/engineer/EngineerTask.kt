package com.altatix.testpilot.agent.engineer

import com.altatix.ai.session.SessionBudget
import com.altatix.testpilot.agent.webexplore.ProductMap

/**
 * What the Engineer is asked to do in one session: [DraftUseCases], [DerivePersonas],
 * [Review] or [Answer].
 *
 * Each task carries its [budget]. The defaults are
 * [com.altatix.testpilot.agent.engineer.EngineerAgent]'s named budgets.
 */
sealed interface EngineerTask {
    /** The bound this session runs under. */
    val budget: SessionBudget

    /** Draft the feature use cases that [map] implies. */
    data class DraftUseCases(
        val map: ProductMap,
        override val budget: SessionBudget = EngineerAgent.FEATURES,
    ) : EngineerTask

    /** Derive the test personas. */
    data class DerivePersonas(override val budget: SessionBudget = EngineerAgent.PERSONAS) : EngineerTask

    /** Review the model; [propose] asks for proposed changes, [only] limits the review to the named entries. */
    data class Review(
        val propose: Boolean = true,
        val only: Set<String>? = null,
        override val budget: SessionBudget = EngineerAgent.REVIEW,
    ) : EngineerTask

    /** Answer a question about the model. */
    data class Answer(
        val question: String,
        override val budget: SessionBudget = EngineerAgent.ANSWER,
    ) : EngineerTask
}
