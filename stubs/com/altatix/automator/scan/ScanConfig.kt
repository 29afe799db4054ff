// Replacement for the maker's com.altatix.automator.scan.ScanConfig: written from this project's callers.
package com.altatix.automator.scan

import com.altatix.automator.auth.Credentials
import java.nio.file.Path

/**
 * What to explore: the app at [origin], from the [start] paths and [hints], up to [maxScreens] screens,
 * writing into [folder]; signed in with the storage state in [session] or with [account]. [api] and
 * [root] point at the app's API and source, [resumeFrom] at a kept scan to go on from, [charters] are
 * the people's charters, and [mayCreate] lets the explorer make records.
 */
data class ScanConfig(
    val origin: String,
    val folder: Path,
    val start: List<String> = listOf("/"),
    val hints: List<String> = emptyList(),
    val maxScreens: Int = 60,
    val session: Path? = null,
    val account: Credentials? = null,
    val api: String? = null,
    val root: String? = null,
    val resumeFrom: Path? = null,
    val charters: List<PersonCharter> = emptyList(),
    val mayCreate: Boolean = false,
)
