package com.altatix.testpilot.agent.webexplore

import com.altatix.automator.scan.ScanCoverage

/**
 * Plans the web exploration session. Pure functions of the scan's coverage.
 *
 * [collide] compares charters by page area rather than by exact route.
 */
object Charters {

    /**
     * The first session. Three sources make it up: the engineer's untried use cases ([next]), the goals of each
     * persona that is not blocked, and one test-engineer charter per page area among [paths].
     */
    fun first(coverage: ScanCoverage, paths: List<String>, goalsEach: Int = 1): List<Charter> {
        val inherited = next(coverage)
        val named = coverage.personas.filter { it.blocked == null }.flatMap { persona ->
            persona.goals.take(goalsEach).map { goal ->
                // The charter reads as the persona acting on its goal.
                Charter("As ${persona.name}, $goal", Charter.USER, persona = persona.name)
            }
        }
            // A declared goal the scan already inherited is the same journey twice.
            .filter { charter -> inherited.none { normal(it.useCase ?: "").contains(normal(charter.title.substringAfter(", "))) } }
        // Paths with a space are dropped, and query and fragment are cut before grouping.
        // "/orders/42?x=1" and "/orders" both fall in "orders", and the shortest, "/orders", is
        // the start.
        val qa = paths.filter { ' ' !in it }
            .map { it.substringBefore('#').substringBefore('?') }
            .groupBy { area(it) }
            .map { (area, at) ->
                val start = at.minByOrNull { it.length } ?: "/"
                val title = if (area == null) {
                    "Home: discover what a person can do from the start screen, walk each use case, then try its edges"
                } else {
                    "${area.replaceFirstChar { it.uppercase() }}: discover what a person can do here, walk each use case, " +
                        "then try its edges (empty, invalid, reload, permissions)"
                }
                Charter(title, Charter.QA, area = area, start = start)
            }
        // Qa charters are not checked against inherited areas here.
        return inherited + named + qa
    }

    /** Lowercase, punctuation collapsed: enough to compare two titles that were drafted apart. */
    private fun normal(text: String): String = text.lowercase().replace(Regex("[^a-z0-9]+"), " ").trim()

    /**
     * The engineer's next work for [coverage]: one charter per engineer-found use case still untried, most important
     * first. The charter carries the use case's start route when it is a plain path, and its first recorded trace step.
     */
    fun next(coverage: ScanCoverage): List<Charter> {
        // Use cases held by a blocked persona are skipped.
        val blocked = coverage.personas.filter { it.blocked != null }.map { it.name.lowercase() }.toSet()
        // A null persona is never in the blocked set, so its cases stay. Names match
        // case-insensitively.
        val pending = coverage.useCases.filter {
            it.foundBy == "engineer" && it.state == "not-tried" && it.persona?.lowercase() !in blocked
        }
        // Feature order comes from all use cases, not only pending ones. A case with no feature
        // gets index -1 here and sorts after every feature.
        val features = coverage.useCases.mapNotNull { it.feature?.lowercase() }.distinct()
        // Sorted by rank, then by recording position within the use case's feature, then by the order features
        // first appear, with persona-held use cases ahead of the rest.
        val position = pending.groupBy { it.feature?.lowercase() }.values
            .flatMap { jobs -> jobs.mapIndexed { index, use -> use.id to index } }.toMap()
        // Ties in rank interleave features: the position is the index among pending cases of the
        // same feature, so with A holding a1 and a2 and B holding b1, the order is a1, b1, a2.
        val ordered = pending.sortedWith(
            compareBy(
                { it.rank ?: UNRANKED },
                { position[it.id] ?: 0 },
                { features.indexOf(it.feature?.lowercase()).let { i -> if (i < 0) Int.MAX_VALUE else i } },
                { it.persona == null },
            ),
        )
        return ordered.map { use ->
            val title = buildString {
                append("Reach and walk ${use.id} \"${use.title}\"")
                if (use.condition != null) append(" (it needs ${use.condition})")
            }
            val context = buildString {
                if (use.feature != null) append(", part of ${use.feature}")
                if (use.condition != null) append(", needs ${use.condition}")
                val trace = use.trace.firstOrNull()
                if (trace != null) append(", $trace")
            }
            // A persona-held use case is a user's walk; the rest are the engineer's.
            Charter(
                title,
                if (use.persona != null) Charter.USER else Charter.QA,
                area = use.start?.let { area(it) },
                start = use.start?.takeIf { it.startsWith("/") && '$' !in it && ':' !in it && '[' !in it },
                persona = use.persona,
                useCase = "${use.id} \"${use.title}\"$context",
            )
        }
    }

    /**
     * Whether two charters work the same part of the app, by page area; when neither has an area nor a start,
     * they collide if they share a persona.
     */
    fun collide(a: Charter, b: Charter): Boolean {
        val areaA = a.area ?: a.start?.let { area(it) }
        val areaB = b.area ?: b.start?.let { area(it) }
        // A charter with an area never collides with one without. Two area-less charters,
        // including two home-page ones, collide when their personas are equal, both null included.
        return if (areaA != null || areaB != null) areaA == areaB else a.persona == b.persona
    }

    /** The page area a route belongs to: the first URL segment; `/` or an empty segment is the home page (null). */
    fun area(path: String): String? =
        path.trim('/').substringBefore('/').substringBefore('?').substringBefore('#').takeIf { it.isNotBlank() }

    /**
     * Unranked cases tie with rank 4, after lower ranks and ahead of higher ones.
     */
    private const val UNRANKED = 4
}
