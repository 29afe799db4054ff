// Replacement for the maker's com.altatix.automator.spec.SpecRun: written from this project's callers.
package com.altatix.automator.spec

import java.nio.file.Path
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * One run of a Playwright Test [spec] against the app at [origin], signed in with the storage state
 * in [session]; [folder] takes its output, [port] opens Chromium's debugging port for a screencast.
 */
data class SpecRun(
    val spec: String,
    val origin: String,
    val session: Path?,
    val headless: Boolean = true,
    val folder: Path? = null,
    val port: Int? = null,
    val timeout: Duration = 30.seconds,
)
