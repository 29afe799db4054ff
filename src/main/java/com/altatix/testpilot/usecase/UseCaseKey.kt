package com.altatix.testpilot.usecase

import com.altatix.automator.scan.UseCaseCoverage
import com.altatix.automator.web.WebStep
import com.altatix.testpilot.scenario.ApiContract
import com.altatix.testpilot.scenario.AppPage
import com.altatix.testpilot.scenario.RouteMatch
import java.security.MessageDigest

/**
 * Identifies a use case by what it does and where it starts. The title never
 * enters the key; it only contributes words to the similarity score.
 *
 * Two identities come out of it:
 *
 *  - The KEY, a hash of [Signature.canonical].
 *
 *  - The SIGNATURE, whose pieces are compared by [similarity].
 */
object UseCaseKey {

    /** The pieces a use case's identity is made from. */
    data class Signature(
        val start: String,
        /** The start's `#` fragment, with volatile values blanked. */
        val state: String,
        /** API keys of requests that are not reads. Weighted highest in [similarity]. */
        val changes: List<String>,
        /** Controls acted on: steps other than navigation and checks. */
        val controls: List<String>,
        val reads: List<String>,
        val words: Set<String>,
    ) {
        /** The exact string that is hashed into the key. */
        val canonical: String get() = buildString {
            // Reads and title words never reach this string, so use cases differing only in those
            // share a key.
            append("start=").append(start).append('|')
            append("state=").append(state).append('|')
            // Changes when there are any; controls only when there are none.
            if (changes.isNotEmpty()) append("changes=").append(changes.joinToString(","))
            else append("controls=").append(controls.joinToString(","))
        }
    }

    /**
     * Compared after uppercase(), so "get" is also a read; any other method counts as a change.
     */
    private val READS = setOf("GET", "HEAD", "OPTIONS")

    /**
     * The start falls back from the explicit start to the first navigate step's value, then the
     * first screen, then "/".
     */
    fun signature(use: UseCaseCoverage, pages: List<AppPage>): Signature {
        val start = use.start
            ?: use.steps.firstOrNull { it.step.action == "navigate" }?.step?.value
            ?: use.screens.firstOrNull()
            ?: "/"

        // Query and fragment are cut before matching, so "/users/42?tab=a" and "/users/7" both
        // resolve to the same template when a page route matches.
        val route = (start.substringBefore('#').substringBefore('?').ifEmpty { "/" })
            .let { path -> RouteMatch.find(path, pages)?.path?.let { template(it) } ?: template(path) }

        // With no '#', this is empty, and the state then stays out of the similarity parts.
        val state = start.substringAfter('#', "").plain()

        val changes = use.requests
            .filter { it.method.uppercase() !in READS }
            .map { ApiContract.key(it.method, template(it.path.substringBefore('?'))) }
            .distinct().sorted()

        // What the user did, apart from navigating and checking.
        val controls = use.steps.map { it.step }
            .filter { it.action != "navigate" && it.action !in WebStep.CHECKS }
            .mapNotNull { step -> target(step)?.let { "${step.action} $it" } }
            .distinct().sorted()

        // Read requests keyed by method, path template and the sorted names of
        // their query parameters.
        val reads = use.requests
            .filter { it.method.uppercase() in READS }
            .map { call ->
                val keys = call.path.substringAfter('?', "")
                    .split('&').filter { it.isNotBlank() }
                    .map { it.substringBefore('=') }.sorted()
                // Only parameter names are kept, so "?q=x&a=1" and "?a=2&q=y" both become "?a&q".
                ApiContract.key(call.method, template(call.path.substringBefore('?'))) +
                    if (keys.isEmpty()) "" else "?" + keys.joinToString("&")
            }
            .distinct().sorted()

        // Title words, without stop words and single characters.
        val words = use.title.lowercase()
            .split(Regex("[^a-z0-9]+"))
            .filter { it.length > 1 && it !in STOP }
            .toSet()

        return Signature(
            start = route, state = state,
            changes = changes, controls = controls, reads = reads, words = words,
        )
    }

    fun of(use: UseCaseCoverage, pages: List<AppPage>): String = of(signature(use, pages))

    fun of(signature: Signature): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(signature.canonical.toByteArray())
        // Six digest bytes give twelve hex characters, so a key is always 15 characters long.
        return "uc_" + digest.take(6).joinToString("") { "%02x".format(it) }
    }

    /**
     * How alike two signatures are, 0..1: the overlap of their weighted pieces
     * divided by their union.
     */
    fun similarity(a: Signature, b: Signature): Double {
        // Repeating an entry raises its weight, because each repeat counts in the min/max sums
        // below.
        fun parts(s: Signature) = buildList {
            // The start counts twice, each change three times.
            add("start:${s.start}")
            add("start:${s.start}")
            if (s.state.isNotEmpty()) add("state:${s.state}")
            s.changes.forEach {
                add("change:$it")
                add("change:$it")
                add("change:$it")
            }
            s.controls.forEach { add("control:$it") }
            s.reads.forEach { add("read:$it") }
            s.words.forEach { add("word:$it") }
        }
        val pa = parts(a).groupingBy { it }.eachCount()
        val pb = parts(b).groupingBy { it }.eachCount()

        // Multiset overlap: a start (2) plus one change (3) against the same start alone gives 2
        // common over 5 total, 0.4.
        val common = (pa.keys + pb.keys).sumOf { maxOf(minOf(pa[it] ?: 0, pb[it] ?: 0), 0) }
        val total = (pa.keys + pb.keys).sumOf { maxOf(pa[it] ?: 0, pb[it] ?: 0) }
        return if (total == 0) 0.0 else common.toDouble() / total
    }

    /** `/v1/accounts/123/` → `/v1/accounts/{}`. Keeps the path SHAPE. */
    private fun template(path: String): String =
        path.trim('/').split('/').filter { it.isNotEmpty() }.joinToString(separator = "/", prefix = "/") { seg ->
            when {
                // Route placeholders such as ":id", ":id?", "[...slug]", "{id}", "$id" and "*"
                // collapse to "{}" like concrete values.
                seg.matches(Regex("^(:\\w+\\??|\\[\\.{0,3}\\w+]|\\{\\w+}|\\$\\w*|\\*\\w*)$")) -> "{}"
                RECORD.containsMatchIn(seg) -> "{}"
                else -> seg.lowercase()
            }
        }

    /** Lowercases, collapses whitespace and blanks volatile values. */
    private fun String.plain(): String = this.lowercase()
        .replace(Regex("\\s+"), " ").trim()
        .replace(RECORD, "{}")

    /**
     * Values that look generated rather than chosen: plain numbers, UUID
     * prefixes, e-mail addresses, runs of three or more digits and dates.
     */
    private val RECORD = Regex(
        "^\\d+$|^[0-9a-f]{8}-[0-9a-f]{4}-|[\\w.+-]+@[\\w-]+\\.\\w+|\\d{3,}|\\b\\d{1,4}[-/.]\\d{1,2}[-/.]\\d{1,4}\\b",
        RegexOption.IGNORE_CASE,
    )

    private val STOP = setOf(
        "a", "an", "the", "to", "of", "in", "on", "for", "and", "or", "with", "by",
        "as", "from", "their", "its", "his", "her", "my", "your",
    )

    private fun target(step: WebStep): String? = when {
        // A test id wins over name and role; "{run}" in it is blanked so runs compare equal.
        step.testId != null -> "testid=${step.testId.replace("{run}", "{}")}"
        // Names carrying "{run}" or generated values are skipped and fall through to the role
        // alone.
        step.name != null && !step.name.contains("{run}") && !RECORD.containsMatchIn(step.name) ->
            "${step.role ?: "element"} ${step.name.plain()}"
        step.role != null -> "${step.role} ?"
        else -> null
    }
}
