package com.altatix.testpilot.agent.webexplore.resume

import com.altatix.automator.scan.ScanCoverage
import com.altatix.automator.scan.ScreenLink
import com.altatix.testpilot.agent.webexplore.AnsweredQuestion
import com.altatix.testpilot.agent.webexplore.Charter

/**
 * The parsed, typed contents of a resume.json. It carries no live objects, only values that round-trip through Json.mapper.
 *
 * [coverage] is the coverage at the recorded moment.
 */
data class ResumeState(
    val coverage: ScanCoverage,
    val questions: List<AnsweredQuestion> = emptyList(),
    val screens: List<ResumedScreen> = emptyList(),
    val links: List<ScreenLink> = emptyList(),
    val round: Int = 1,
    /**
     * Charters already run.
     */
    val finished: List<Charter> = emptyList(),
    /**
     * The charters the record has not yet run.
     */
    val queued: List<Charter> = emptyList(),
    /**
     * The sessions in flight at the recorded moment.
     */
    val running: List<ResumedSession> = emptyList(),
    val sessions: Int = 0,
    val personasDone: Boolean = false,
    val spentMillis: Long = 0L,
    val limited: Boolean = false,
)
