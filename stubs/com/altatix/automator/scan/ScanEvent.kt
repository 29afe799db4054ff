// Replacement for the maker's com.altatix.automator.scan events (ScanEvent and its kinds): written from this project's callers.
package com.altatix.automator.scan

/** What a scan or an explore reports as it goes. */
sealed interface ScanEvent

/** A screen at [path] is being opened, [depth] moves from the start, reached from [parent]. */
data class ScreenOpening(val path: String, val depth: Int, val parent: String? = null, val note: String? = null) : ScanEvent

/** A screen was read. */
data class ScreenFound(val screen: ScannedScreen) : ScanEvent

/** The screen at [path] could not be read, for [reason]. */
data class ScreenFailed(val path: String, val reason: String) : ScanEvent

/** A link between two screens was seen. */
data class LinkFound(val link: ScreenLink) : ScanEvent

/** One thing an agent did or said, for the live view; [id] is its session. */
data class AgentActivity(
    val source: String,
    val kind: String,
    val text: String,
    val tool: String?,
    val at: Long,
    val id: String? = null,
    val charter: String? = null,
    val agent: String = source,
    val task: String? = null,
) : ScanEvent

/** The scan ended with this many [screens] and [links]; [limited] when it stopped at its screen limit. */
data class ScanEnded(val screens: Int, val links: Int, val limited: Boolean, val coverage: ScanCoverage?) : ScanEvent

/** The coverage so far changed; a [ScanCoverage] is sent as this event. */
sealed interface CoverageChanged : ScanEvent {
    /** The coverage now. */
    val coverage: ScanCoverage
}
