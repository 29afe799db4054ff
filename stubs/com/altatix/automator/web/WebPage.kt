// Replacement for the maker's com.altatix.automator.web.WebPage, ExplorePage and their records (WebLook, Traffic, WebOutcome, PageElement, ExploreMove): written from this project's callers.
package com.altatix.automator.web

import com.altatix.automator.scan.ScreenRequest
import java.nio.file.Path

/** A page of the tested app in a browser, driven one step at a time. */
interface WebPage : AutoCloseable {
    /** The page now: address, title and ARIA outline. */
    suspend fun look(): WebLook

    /** Performs [step] and tells how it went. */
    suspend fun perform(step: WebStep): WebOutcome

    /** Closes the page and its browser (blocking). */
    override fun close()
}

/** A page the explorer drives: it also reports traffic, elements and pictures. */
interface ExplorePage : WebPage {
    /** The page now, like [look]. */
    suspend fun snapshot(): WebLook

    /** The app's requests since the last call, the blocked writes and the last load's status. */
    suspend fun traffic(): Traffic

    /** Performs one step with writes to the app allowed. */
    suspend fun permitted(step: WebStep): WebOutcome

    /** Performs a move that is no test step: back, forward, reload, check, uncheck, hover, scroll, viewport, upload. */
    suspend fun explore(move: ExploreMove): WebOutcome

    /** The elements with exactly this role and name. */
    suspend fun target(role: String, name: String): List<PageElement>

    /** The page's elements with test ids, names and roles. */
    suspend fun elements(): List<PageElement>

    /** Writes a JPEG of the page to [path]; null when that fails. */
    suspend fun picture(path: Path): Path?
}

/** What a page shows: its [url], [title] and ARIA snapshot [outline]. */
data class WebLook(val url: String, val title: String, val outline: String)

/** The app's [requests] since the last look, the [blocked] writes, and the last page load's [status]. */
data class Traffic(val requests: List<ScreenRequest>, val blocked: List<ScreenRequest>, val status: Int?)

/** How a step went: the address after it, whether it [passed], whether the run is [broken], and a picture. */
data class WebOutcome(
    val url: String,
    val passed: Boolean,
    val broken: Boolean,
    val problem: String?,
    val elapsedMs: Long,
    val picture: Path?,
)

/** One element of a page as read in the browser. */
data class PageElement(
    val role: String?,
    val name: String,
    val testId: String?,
    val tag: String,
    val disabled: Boolean,
    val submits: Boolean,
    val href: String?,
    val hasPopup: String?,
    val expanded: String?,
    val controls: String?,
    val around: String?,
)

/** An explore-only move: [action] is back, forward, reload, check, uncheck, hover, scroll, viewport or upload. */
data class ExploreMove(val action: String, val role: String? = null, val name: String? = null, val value: String? = null) {
    /** The move in a person's words. */
    fun said(): String =
        listOfNotNull(action, role, name?.let { "\"$it\"" }, value?.let { "($it)" }).joinToString(" ")
}
