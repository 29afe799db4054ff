// Replacement for the maker's com.altatix.automator.spec.SpecEvent and SpecStatus: written from this project's callers.
package com.altatix.automator.spec

import java.nio.file.Path

/** What a spec run reports as it goes. */
sealed interface SpecEvent {
    /** The run began. */
    data object Began : SpecEvent

    /** The test ended (after its failure, if any). */
    data object TestEnded : SpecEvent

    /** A Playwright action or expectation ended. */
    data object ActionEnded : SpecEvent

    /** The [index]th top-level `test.step` began. */
    data class StepBegan(val index: Int, val title: String) : SpecEvent

    /** The [index]th top-level `test.step` ended, with [error] when it failed. */
    data class StepEnded(val index: Int, val title: String, val durationMs: Long, val error: String?) : SpecEvent

    /** A Playwright action or expectation began. */
    data class ActionBegan(val title: String) : SpecEvent

    /** The test failed at [line] of the spec, with the code [snippet] and a [screenshot]. */
    data class Failed(val message: String, val line: Int?, val snippet: String?, val screenshot: Path?) : SpecEvent

    /** The run ended with [status]. */
    data class Ended(val status: SpecStatus, val durationMs: Long) : SpecEvent

    /** The spec could not be run at all, for [reason]. */
    data class CouldNotRun(val reason: String) : SpecEvent
}

/** How a spec run ended. */
enum class SpecStatus { PASSED, FAILED, TIMED_OUT, INTERRUPTED, SKIPPED }
