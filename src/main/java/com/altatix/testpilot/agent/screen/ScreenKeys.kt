package com.altatix.testpilot.agent.screen

import com.altatix.automator.scan.ScanPaths
import com.altatix.testpilot.scenario.AppPage
import com.altatix.testpilot.scenario.RouteMatch

/**
 * Identifies a screen the way the agent sees it: by its route, not the concrete URL
 * it was reached at, so id-bearing segments collapse to `:id`.
 */
object ScreenKeys {

    // An id segment: a number, a hex/uuid-shaped token of 16+ characters, or an
    // opaque token of 20+ letters, digits, `_` or `-`.
    private val ID = Regex("^(\\d+|[0-9a-fA-F-]{16,}|[0-9a-zA-Z_-]{20,})$")

    /**
     * The declared route the URL matches, else the URL heuristically templated
     * for an app with no matching route.
     */
    fun template(path: String, pages: List<AppPage>): String {
        // The fragment is cut before normalizing and the query after, so "/users/42?tab=a#x" keys
        // as "/users/42".
        val bare = ScanPaths.normal(path.substringBefore('#')).substringBefore('?')
        // A declared route always wins over the id heuristic below.
        RouteMatch.find(bare, pages)?.let { return "/" + RouteMatch.url(it.path).joinToString("/") }
        // For example, "/orders/123/items" becomes "/orders/:id/items", and an empty path becomes
        // "/".
        return "/" + bare.trim('/')
            .split('/')
            .filter { it.isNotEmpty() }
            .joinToString("/") { segment -> if (ID.matches(segment)) ":id" else segment }
    }

    /** `template#kind: name`, or the template alone when no kind is given. */
    fun key(path: String, pages: List<AppPage>, kind: String? = null, name: String? = null): String {
        val route = template(path, pages)
        // With a kind but no name, the key ends in the text "null".
        return if (kind == null) route else "$route#$kind: $name"
    }

    /** The concrete URL (fragment and query stripped) followed by `#kind: name`. */
    fun statePath(path: String, kind: String, name: String): String =
        "${ScanPaths.normal(path.substringBefore('#')).substringBefore('?')}#$kind: $name"

    /** The concrete URL without its state key. */
    fun page(path: String): String = path.substringBefore('#')
}
