/*
 * Wraps use-case drafting as a no-argument suspend function that returns the engineer's
 * SessionEnd.
 */
package com.altatix.testpilot.agent.webexplore

import com.altatix.ai.session.SessionEnd
import com.altatix.testpilot.agent.engineer.EngineerAgent
import com.altatix.testpilot.agent.engineer.EngineerTask

internal class DraftUseCasesRun(
    private val engineer: EngineerAgent,
    private val map: ProductMap,
) : suspend () -> SessionEnd {
    /**
     * Each call builds a new DraftUseCases task from the same stored map.
     */
    override suspend operator fun invoke() = engineer.run(EngineerTask.DraftUseCases(map))
}
