/*
 * Wraps the engineer's persona-derivation task as a no-argument suspend function; each call starts
 * a fresh DerivePersonas task and returns its SessionEnd.
 */
package com.altatix.testpilot.agent.webexplore

import com.altatix.ai.session.SessionEnd
import com.altatix.testpilot.agent.engineer.EngineerAgent
import com.altatix.testpilot.agent.engineer.EngineerTask

/**
 * Has the engineer derive the product's personas.
 */
internal class DerivePersonasRun(
    private val engineer: EngineerAgent,
) : suspend () -> SessionEnd {
    override suspend operator fun invoke() = engineer.run(EngineerTask.DerivePersonas())
}
