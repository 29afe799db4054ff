package com.altatix.testpilot.agent.webexplore

import com.altatix.ai.session.SessionEnd
import com.altatix.automator.scan.ScanConfig
import com.altatix.testpilot.agent.engineer.EngineerAgent
import com.altatix.testpilot.agent.engineer.EngineerTask

/**
 * Runs the engineer's review. A targeted review covers only the ids of the
 * configured charters; otherwise it is a full pass.
 */
internal class ReviewRun(
    private val engineer: EngineerAgent,
    private val targeted: Boolean,
    private val config: ScanConfig,
) : suspend () -> SessionEnd {
    /**
     * A full pass sends no id set. A targeted one sends the charter ids, with duplicate ids
     * collapsed into one.
     */
    override suspend operator fun invoke() = engineer.run(
        EngineerTask.Review(
            !targeted,
            if (targeted) config.charters.map { it.id }.toSet() else null,
        ),
    )
}
