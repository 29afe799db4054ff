package com.altatix.testpilot.agent.engineer

import com.altatix.ai.session.SessionRefusal
import com.altatix.automator.scan.UseCaseCoverage
import com.altatix.testpilot.agent.webexplore.ProductMap
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Tracks which parts of the product map are covered by some use case: a part is
 * settled when a drafted use case covers it or when it is explicitly skipped with
 * a reason.
 */
class MapCoverage(private val map: ProductMap) {
    /** A part of the map that must end up covered or explicitly skipped. */
    data class Part(val kind: String, val name: String) {
        override fun toString(): String = "$kind \"$name\""
    }

    private val parts: List<Part> =
        buildList {
            map.navigation().forEach { add(Part(NAVIGATION, it.name)) }
            // Page chrome (layout toggles, account menus, search) is not a part.
            map.controlNames()
                .filterNot { CHROME.containsMatchIn(it) }
                .forEach { add(Part(CONTROL, it)) }
            // Only back-end areas with enough endpoints, both absolute and as a share
            // of the total, count as parts.
            val counts = map.areas()
            val total = counts.sumOf { it.endpoints }
            counts
                .filter { it.endpoints >= MIN_ENDPOINTS && it.endpoints * 100 >= total * MIN_SHARE_PERCENT }
                .forEach { add(Part(AREA, it.name)) }
        }.distinct()

    /** The settled parts, each with the IDs of the use cases covering it, or its skip reason. */
    private val settled = ConcurrentHashMap<Part, String>()

    /** The parts the map names (navigation destinations, start-screen controls, then sizeable back-end areas). */
    fun getParts(): List<Part> = parts

    /**
     * A use case was drafted: it covers the parts it works on (`from` names them, the
     * feature names itself) and the areas its evidence lives in.
     */
    fun drafted(
        use: UseCaseCoverage,
        from: List<String>,
        evidence: List<String>,
    ) {
        val names =
            ((from + listOfNotNull(use.feature))
                .map { normal(it) }
                .filter { it.isNotEmpty() })
        val areas = evidence.mapNotNull(map::areaOf).toSet()
        for (part in parts) {
            val covers = (part.kind == AREA && part.name in areas) || normal(part.name) in names
            if (covers) {
                // A drafted use case replaces an earlier skip; otherwise the IDs accumulate.
                settled.merge(part, use.id) { old, new -> if (old.startsWith(SKIPPED)) new else "$old, $new" }
            }
        }
    }

    /**
     * Marks the parts named [name] as skipped with [why], unless they are already settled.
     *
     * @return the confirmation line naming what was skipped
     * @throws SessionRefusal when no part matches the name
     */
    fun skip(
        name: String,
        why: String,
    ): String {
        val matched = parts.filter { normal(it.name) == normal(name) }
        if (matched.isEmpty()) {
            throw SessionRefusal("No part of the map is named \"$name\". The parts: ${parts.joinToString()}.")
        }
        matched.forEach { settled.putIfAbsent(it, "$SKIPPED: $why") }
        return "Skipped ${matched.joinToString()}: $why."
    }

    /** The parts neither covered nor skipped. */
    fun missing(): List<Part> = parts.filter { !settled.containsKey(it) }

    /**
     * Null when every part is covered or skipped, else the instruction naming what is left.
     */
    fun unfinished(): String? {
        val left = missing()
        return left.takeIf { it.isNotEmpty() }?.let { missingParts ->
            buildString {
                append(
                    "These parts of the product have no use case yet. Draft the use cases " +
                        "a person does there (propose_use_case, naming the part in `from`), " +
                        "or skip_part one that holds none (page chrome) with why:",
                )
                missingParts.forEach { append("\n- ").append(it) }
            }
        }
    }

    /** The rendered account: "n of m" covered, and the parts still waiting. */
    fun view(): String =
        buildString {
            val left = missing()
            appendLine("${parts.size - left.size} of ${parts.size} parts of the product map are covered.")
            if (left.isNotEmpty()) {
                appendLine("Still without a use case:")
                left.forEach { appendLine("- $it") }
            }
        }

    companion object {
        const val NAVIGATION = "navigation"
        const val CONTROL = "start-screen control"
        const val AREA = "backend area"
        private const val SKIPPED = "skipped"
        private const val MIN_ENDPOINTS = 5
        private const val MIN_SHARE_PERCENT = 2

        // Page chrome: layout toggles, account menus, recents and search.
        private val CHROME =
            Regex(
                "(?i)^(collapse|expand|toggle|hide|show) (the )?(sidebar|menu|panel|navigation)$" +
                    "|^open (the )?(profile|user|account) menu$|^recents$|^search$",
            )

        /** Folded lowercase-alphanumeric form so names match across spelling. */
        private fun normal(text: String): String = text.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]+"), " ").trim()
    }
}
