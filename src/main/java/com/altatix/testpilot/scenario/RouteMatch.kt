package com.altatix.testpilot.scenario

/** Matching between disk routes and recorded URL paths. */
object RouteMatch {
    /** The URL segments of a route, with group, private, index and named-slot segments dropped. */
    fun url(route: String): List<String> =
        split(route).filterNot { segment ->
            segment.startsWith("_") ||
                segment.startsWith("(") && segment.endsWith(")") ||
                segment == "index" ||
                segment.startsWith("@")
        }

    /** The concrete URL of a route, or null when any segment is a parameter. */
    fun address(route: String): String? {
        val segments = url(route)
        return if (segments.any(PARAM::matches)) {
            null
        } else {
            segments.joinToString(separator = "/", prefix = "/")
        }
    }

    /** Whether the route names one concrete page rather than a route pattern. */
    fun concrete(route: String): Boolean = address(route) != null

    /**
     * The page whose route matches a recorded URL path. Routes with fewer
     * parameter segments win, then longer routes.
     */
    fun find(path: String, pages: List<AppPage>): AppPage? {
        // Query and fragment are cut off, so "/a/b?x=1#top" matches like "/a/b".
        val parts = split(path.substringBefore('#').substringBefore('?'))
        return pages
            .filter { matches(url(it.path), parts) }
            .minWithOrNull(
                compareBy<AppPage> { page -> url(page.path).count(PARAM::matches) }
                    .thenByDescending { page -> url(page.path).size },
            )
    }

    /**
     * Parameter segments take forms such as ":id", ":id?", "[id]", "[...id]", "[[...id]]", "{id}",
     * "*name" and "$name".
     */
    private val PARAM = Regex("^(:\\w+\\??|\\[\\.{0,3}\\w+]|\\[\\[\\.{3}\\w+]]|\\{\\w+}|\\*\\w*|\\$\\w*)$")

    private val REST = Regex("^(\\*\\w*|\\[\\.{3}\\w+]|\\[\\[\\.{3}\\w+]]|\\$)$")

    private fun matches(route: List<String>, path: List<String>): Boolean {
        // A catch-all segment matches any remainder, so only the segments before it are compared.
        val rest = route.indexOfFirst(REST::matches)
        if (rest >= 0) {
            // A catch-all may match zero segments, so route "docs/[...slug]" matches "/docs"; the
            // size check keeps zip from skipping unmatched prefix segments.
            return path.size >= rest &&
                route.take(rest).zip(path).all { (r, p) ->
                    r.equals(p, ignoreCase = true) || PARAM.matches(r)
                }
        }
        return route.size == path.size &&
            route.zip(path).all { (r, p) ->
                r.equals(p, ignoreCase = true) || PARAM.matches(r)
            }
    }

    private fun split(path: String): List<String> {
        // Empty segments vanish, so "//a//b/" splits to [a, b] and "/" to an empty list.
        return path.trim('/').split('/').filter { it.isNotEmpty() }
    }
}
