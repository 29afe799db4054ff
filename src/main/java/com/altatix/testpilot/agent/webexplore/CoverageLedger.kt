package com.altatix.testpilot.agent.webexplore

import com.altatix.automator.scan.EndpointCoverage
import com.altatix.automator.scan.Persona
import com.altatix.automator.scan.RouteCoverage
import com.altatix.automator.scan.ScanCoverage
import com.altatix.automator.scan.ScanFinding
import com.altatix.automator.scan.SessionNote
import com.altatix.automator.scan.UseCaseCoverage
import com.altatix.testpilot.agent.screen.ScreenKeys
import com.altatix.testpilot.scenario.ApiEndpoint
import com.altatix.testpilot.scenario.AppPage
import com.altatix.testpilot.scenario.RouteMatch
import com.altatix.testpilot.usecase.UseCaseKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * The ledger of what has been learned so far in this run. It serves the latest results
 * ([snapshot]) and answers "what haven't we covered yet?" ([view]).
 */
class CoverageLedger(
    private val pages: List<AppPage>,
    private val endpoints: List<ApiEndpoint>,
) {
    /**
     * Each declared page path appears once, unreached. Endpoint methods are stored uppercase,
     * which the lookups in called and describe rely on.
     */
    private val state = MutableStateFlow(
        ScanCoverage(
            routes = pages.distinctBy { it.path }.map {
                RouteCoverage(route = it.path, file = it.file, line = it.line, reached = false)
            },
            endpoints = endpoints.distinctBy { "${it.method} ${it.path}" }.map {
                EndpointCoverage(
                    method = it.method.uppercase(),
                    path = it.path,
                    file = it.file,
                    line = it.line,
                    reached = false,
                )
            },
        ),
    )

    /** Every question asked of the engineer and the answer it got, in order. */
    private val questions = MutableStateFlow<List<Pair<String, String?>>>(emptyList())

    /** When each use case's steps ran, keyed by id. */
    private val windows = MutableStateFlow<Map<String, LongRange>>(emptyMap())

    /** Use case states, best first: the earlier a state, the higher it ranks in a fold. */
    private val rank = listOf("walked", "reached-to-commit", "blocked", "not-in-ui", "not-tried")

    val coverage: ScanCoverage get() = state.value
    /**
     * This is a read-only view of the same flow that every write updates.
     */
    val changes: StateFlow<ScanCoverage> get() = state

    /**
     * Mark the declared page a concrete path belongs to as reached (see [RouteMatch.find]).
     * A path that fits no declared page reaches nothing. Re-reaching is a no-op.
     */
    fun reached(path: String) {
        // The page is looked up without the query, but screen keeps the page key with its query.
        val page = RouteMatch.find(
            ScreenKeys.page(path).substringBefore('?'),
            pages,
        ) ?: return
        state.update { s ->
            s.copy(
                routes = s.routes.map {
                    // A route is reached once; re-marking keeps the concrete path it was first reached as.
                    if (it.route == page.path && !it.reached) {
                        it.copy(
                            reached = true,
                            screen = ScreenKeys.page(path),
                            why = null,
                        )
                    } else {
                        it
                    }
                },
            )
        }
    }

    /**
     * Why a route could not be walked. The coverage view prints the reason next to the route.
     * Re-saying it replaces the reason with the newer one; a route already reached is left as it is.
     */
    fun unreachable(route: String, why: String) {
        // An exact declared path wins before template matching.
        val page = pages.firstOrNull { it.path == route }
            ?: RouteMatch.find(route, pages)
            ?: return
        state.update { s ->
            s.copy(
                routes = s.routes.map {
                    if (it.route == page.path && !it.reached) it.copy(why = why) else it
                },
            )
        }
    }

    /**
     * Mark an endpoint as called. [by] says who observed the call; a call first seen by a
     * page load stays attributed to the page. The status is overwritten to the newest.
     */
    fun called(method: String, path: String, status: Int, by: String) {
        val target = endpoint(method, path) ?: return
        state.update { s ->
            s.copy(
                endpoints = s.endpoints.map {
                    // Stored methods are uppercased when the ledger is built, so the target's
                    // method is uppercased to compare.
                    if (it.method == target.method.uppercase() && it.path == target.path) {
                        // Once by is "page" it stays "page"; any other observer is replaced by the
                        // newest. status is always the newest, and a stored reason is cleared.
                        it.copy(
                            reached = true,
                            status = status,
                            by = if (it.by == "page") it.by else by,
                            why = null,
                        )
                    } else {
                        it
                    }
                },
            )
        }
    }

    /** Attach a note to a declared endpoint. */
    fun describe(method: String, path: String, note: String) {
        val target = endpoint(method, path) ?: return
        state.update { s ->
            s.copy(
                endpoints = s.endpoints.map {
                    if (it.method == target.method.uppercase() && it.path == target.path) {
                        it.copy(note = note)
                    } else {
                        it
                    }
                },
            )
        }
    }

    /**
     * The declared endpoint a concrete or templated path belongs to, matched the way routes
     * are ([RouteMatch.find]). An elided segment ("…") is matched as a concrete one.
     */
    fun endpoint(method: String, path: String): ApiEndpoint? {
        // The method is filtered first, so a path declared under another method is never chosen.
        // Endpoints are wrapped as pages so route matching can be reused.
        val pairs = endpoints
            .filter { it.method.equals(method, ignoreCase = true) }
            .map { AppPage(it.path, it.file, it.line, it.framework) to it }
        // The query is cut off and "…" becomes "x", so an elided segment matches like a concrete
        // one.
        val page = RouteMatch.find(
            path.substringBefore('?').replace("…", "x"),
            pairs.map { it.first },
        ) ?: return null
        // If several pairs hold an equal page, the first one wins.
        return pairs.first { it.first == page }.second
    }

    /**
     * Record a use case. One already listed with the same title, the same start after ids
     * are erased, and the same persona (when both name one) is not listed twice.
     *
     * @return the use case's id: the existing one when the story was already listed,
     * the newly minted id otherwise.
     */
    fun add(useCase: UseCaseCoverage): String {
        // update can rerun its lambda when another writer gets in first, so id is set again on
        // every try; the value returned is the one from the run that was committed.
        var id = ""
        state.update { s ->
            val same = s.useCases.firstOrNull { existing ->
                normal(existing.title) == normal(useCase.title) &&
                    sameStart(existing.start, useCase.start) &&
                    samePersona(existing.persona, useCase.persona)
            }
            if (same != null) {
                id = same.id
                s
            } else {
                // The next id is one past the highest number listed, not the count listed,
                // so a gap in the numbering never mints an id that is already taken.
                val highest = s.useCases
                    .mapNotNull { it.id.removePrefix("UC").toIntOrNull() }
                    .maxOrNull()
                // Example: with UC1 and UC3 listed, highest is 3 and the new id is UC4. Ids not of
                // the form UC<number> are ignored; with none, the first id is UC1.
                id = "UC${(highest ?: 0) + 1}"
                s.copy(useCases = s.useCases + useCase.copy(id = id))
            }
        }
        return id
    }

    /**
     * Merge use cases that walk the same thing: those with changes or controls by their
     * step signature, the rest by title and persona. The merged case keeps the best one's
     * progress; its identity comes from a case in [keep], else one found by the person,
     * else the best one.
     *
     * Returns how many use cases were folded away.
     */
    fun foldSame(keep: Set<String> = emptySet()): Int {
        var folded = 0
        state.update { s ->
            val sigs = s.useCases.associate { it.id to UseCaseKey.signature(it, pages) }
            // A case whose signature has changes or controls groups by its step key; the rest
            // group by normalised title and persona.
            val (named, unnamed) = s.useCases.partition {
                val sig = sigs.getValue(it.id)
                sig.changes.isNotEmpty() || sig.controls.isNotEmpty()
            }
            val groups = named.groupBy { UseCaseKey.of(sigs.getValue(it.id)) }
                .values.filter { it.size > 1 } +
                unnamed.groupBy { normal(it.title) to normal(it.persona ?: "") }
                    .values.filter { it.size > 1 }
            // Nothing merges, so the state is left as it was.
            if (groups.isEmpty()) return@update s
            val gone = mutableSetOf<String>()
            val kept = groups.associate { group ->
                // Progress first, then a confirmed verdict, then a replay, then the most steps.
                val best = group.maxWith(
                    compareBy<UseCaseCoverage>(
                        { rank.indexOf(it.state).let { r -> if (r < 0) -1 else rank.size - r } },
                        { it.verdict == "confirmed" },
                        { it.replayed == true },
                        { it.steps.size },
                    ),
                )
                val asked = group.firstOrNull { it.foundBy == "person" }
                val keeper = group.firstOrNull { it.id in keep } ?: asked ?: best
                // Cases are compared by identity; every case in the group except the keeper is
                // removed.
                gone += group.filter { it !== keeper }.map { it.id }
                // The merged entry carries the best case's progress under the keeper's id, title
                // and foundBy. asked falls back from the keeper to the person's case to the best
                // case. distinct keeps first occurrences, so the best case's trace lines come
                // first.
                keeper.id to best.copy(
                    id = keeper.id,
                    title = keeper.title,
                    foundBy = keeper.foundBy,
                    asked = keeper.asked ?: asked?.asked ?: best.asked,
                    trace = (best.trace + group.flatMap { it.trace }).distinct(),
                    requests = group.flatMap { it.requests }.distinct(),
                    screens = group.flatMap { it.screens }.distinct(),
                    formerKeys = group.flatMap { it.formerKeys }.distinct(),
                )
            }
            // Each group keeps one case, so this is the sum over groups of size minus one.
            folded = gone.size
            // The merged entry is stored under the keeper's id, so it stays where the keeper was
            // listed.
            s.copy(
                useCases = s.useCases
                    .filterNot { it.id in gone }
                    .map { kept[it.id] ?: it },
            )
        }
        return folded
    }

    /**
     * Apply the person's refinement to a listed use case. An id that was not listed becomes
     * a new item found by the person.
     */
    fun person(use: UseCaseCoverage) {
        state.update { s ->
            val ours = s.useCases.firstOrNull { it.id == use.id }
            if (ours == null) {
                // An unknown id is appended with the id it came with.
                s.copy(useCases = s.useCases + use.copy(foundBy = "person"))
            } else {
                // The person's title replaces the listed one and what they named fills in;
                // proof other than evidence lines starts over, and the old key is kept
                // among the former keys.
                val again = UseCaseCoverage(
                    id = ours.id,
                    title = use.title,
                    foundBy = ours.foundBy,
                    persona = use.persona ?: ours.persona,
                    start = use.start ?: ours.start,
                    condition = ours.condition,
                    commits = ours.commits,
                    asked = use.asked ?: ours.asked,
                    trace = ours.trace.filter { it.startsWith("evidence ") },
                    formerKeys = (ours.formerKeys + UseCaseKey.of(ours, pages)).distinct(),
                )
                // Fields not passed above take the constructor's defaults. The old key was
                // computed before the new title was applied.
                s.copy(
                    useCases = s.useCases.map {
                        if (it.id == use.id) again else it
                    },
                )
            }
        }
    }

    /** Drop each given use case's current key from its former keys. */
    fun settleKeys(ids: Collection<String>) {
        state.update { s ->
            s.copy(
                useCases = s.useCases.map { use ->
                    if (use.id !in ids) return@map use
                    // Ids here are matched exactly, unlike useCase and update, which trim and
                    // ignore case.
                    val current = UseCaseKey.of(use, pages)
                    use.copy(formerKeys = use.formerKeys.filter { it != current })
                },
            )
        }
    }

    /** One use case by id, or null. */
    fun useCase(id: String): UseCaseCoverage? =
        state.value.useCases.firstOrNull { it.id.equals(id.trim(), ignoreCase = true) }

    /** Apply one edit atomically and return whether the id was known. */
    fun update(id: String, edit: (UseCaseCoverage) -> UseCaseCoverage): Boolean {
        var found = false
        state.update { s ->
            s.copy(
                useCases = s.useCases.map {
                    // The id is trimmed and compared ignoring case; if several cases match, every
                    // one is edited.
                    if (!it.id.equals(id.trim(), ignoreCase = true)) {
                        it
                    } else {
                        found = true
                        // edit runs inside state.update and may run more than once under
                        // contention, so it should have no side effects of its own.
                        edit(it)
                    }
                },
            )
        }
        return found
    }

    /** Record a persona; a later reading of the same persona replaces the earlier one. */
    fun persona(persona: Persona) {
        // A replaced persona moves to the end of the list.
        state.update { s ->
            s.copy(
                personas = s.personas.filterNot { normal(it.name) == normal(persona.name) } +
                    persona,
            )
        }
    }

    /** Log a finding; one already logged is not added again. */
    fun finding(finding: ScanFinding) {
        // Duplicates are found by equals.
        state.update { s ->
            if (s.findings.contains(finding)) s else s.copy(findings = s.findings + finding)
        }
    }

    /** Keep a session note. */
    fun session(note: SessionNote) {
        state.update { it.copy(sessions = it.sessions + note) }
    }

    /** Remember what a page was found to be for; a later purpose for the same path replaces it. */
    fun purpose(path: String, purpose: String) {
        // A path is used as given, not normalised, so two spellings of one page are kept apart.
        state.update { it.copy(purposes = it.purposes + (path to purpose)) }
    }

    /**
     * Remember a question and what the engineer answered. [answer] is null when the
     * question went unanswered.
     */
    fun asked(question: String, answer: String?) {
        questions.update { it + (question to answer) }
    }

    /** Remember when a use case's steps ran. */
    fun window(id: String, from: Long, to: Long) {
        // A later window for the same id replaces the earlier one. If from is after to, the range
        // is empty.
        windows.update { it + (id to (from..to)) }
    }

    fun window(id: String): LongRange? = windows.value[id]

    /** The questions asked so far with their answers, unanswered ones included. */
    fun answered(): List<AnsweredQuestion> =
        questions.value.map { AnsweredQuestion(question = it.first, answer = it.second) }

    /** Load what a previous run recorded, so coverage accumulates instead of restarting. */
    fun restore(coverage: ScanCoverage, questions: List<AnsweredQuestion>) {
        // associateBy keeps the last entry when a key repeats.
        val routes = coverage.routes.associateBy { it.route }
        val eps = coverage.endpoints.associateBy { "${it.method} ${it.path}" }
        // Everything except routes and endpoints is taken from the previous run. A declared route
        // or endpoint takes its earlier entry when one has the same key; one that only the
        // previous run declared is dropped, and a new one stays unreached.
        state.update { s ->
            // The routes and endpoints stay this run's own; only their coverage is carried over.
            coverage.copy(
                routes = s.routes.map { routes[it.route] ?: it },
                endpoints = s.endpoints.map { eps[it.method + " " + it.path] ?: it },
            )
        }
        // Questions are replaced, not appended. Windows are not restored.
        this.questions.value = questions.map { it.question to it.answer }
    }

    /**
     * A text view of the coverage so far: the use cases, personas, routes not reached yet,
     * endpoints not called yet and the questions put to the engineer.
     */
    fun view(maxUseCases: Int = 40, maxGaps: Int = 30): String = buildString {
        val s = state.value
        appendLine("Use cases (${s.useCases.size}):")
        if (s.useCases.isEmpty()) appendLine("- none yet")
        // sortedBy on a Boolean puts false first, so cases that are not both walked and confirmed
        // lead; take then cuts from the confirmed tail. The sort is stable, so listing order is
        // kept within each half.
        for (u in s.useCases.sortedBy { it.state == "walked" && it.verdict == "confirmed" }.take(maxUseCases)) {
            val who = u.persona?.let { ", as $it" }.orEmpty()
            val verdict = u.verdict?.let { ", $it" }.orEmpty()
            val why = u.why?.let { ": $it" }.orEmpty()
            val starts = u.start?.let { " (starts at $it)" }.orEmpty()
            val needs = u.condition?.let { " (needs $it)" }.orEmpty()
            appendLine("- ${u.id} \"${u.title}\" [${u.foundBy}$who] ${u.state}$verdict$why$starts$needs")
        }
        if (s.useCases.size > maxUseCases) {
            // Only when every case left out is walked and confirmed does the line say so.
            val open = s.useCases.count { !(it.state == "walked" && it.verdict == "confirmed") }
            appendLine("- … ${s.useCases.size - maxUseCases} more${if (open <= maxUseCases) ", walked and confirmed," else ""} not listed")
        }
        if (s.personas.isNotEmpty()) {
            appendLine("Personas: " + s.personas.joinToString("; ") { p ->
                p.name + (p.role?.let { " ($it)" }.orEmpty()) +
                    (p.blocked?.let { ", blocked: $it" }.orEmpty())
            })
        }
        val open = s.routes.filterNot { it.reached }
        if (open.isNotEmpty()) {
            appendLine("Routes in the code not reached yet (${open.size} of ${s.routes.size}):")
            for (r in open.take(maxGaps)) {
                appendLine("- ${r.route} (${r.file}:${r.line})${r.why?.let { ": $it" }.orEmpty()}")
            }
            if (open.size > maxGaps) appendLine("- … ${open.size - maxGaps} more")
        }
        val uncalled = s.endpoints.filterNot { it.reached }
        if (uncalled.isNotEmpty()) {
            appendLine("Endpoints not called yet: ${uncalled.size} of ${s.endpoints.size}.")
        }
        val asked = questions.value
        if (asked.isNotEmpty()) {
            appendLine("Questions to the engineer:")
            // Only the last ten questions are shown.
            for ((q, a) in asked.takeLast(10)) {
                appendLine("- Q: $q\n  A: ${a ?: "(not answered yet)"}")
            }
        }
    }.trimEnd()

    /**
     * The coverage to serve: every route and endpoint not reached, and every use case not
     * tried, gets a reason instead of an empty cell. [limited] says the run stopped on its budget.
     */
    fun snapshot(summary: String?, limited: Boolean): ScanCoverage {
        val s = state.value
        // A reason already given always wins. Only a templated route that is not concrete gets the
        // needs-id reason; endpoints never do.
        val why = { given: String?, needsId: Boolean ->
            given ?: when {
                needsId -> "needs a record's id: no list led to one"
                limited -> "not tried: the budget ran out"
                else -> "not reached"
            }
        }
        val routes = s.routes.map {
            if (it.reached) it
            else it.copy(why = why(it.why, !RouteMatch.concrete(it.route)))
        }
        val calls = s.endpoints.map {
            if (it.reached) it
            else it.copy(why = why(it.why, false))
        }
        val cases = s.useCases.map {
            // A use case gets a default reason only when it is not-tried and has none.
            if (it.state == "not-tried" && it.why == null) {
                it.copy(why = if (limited) "not tried: the budget ran out" else "not tried")
            } else {
                it
            }
        }
        // The reasons live only in the returned copy; the ledger's state is not changed.
        return s.copy(
            useCases = cases,
            routes = routes,
            endpoints = calls,
            summary = summary,
        )
    }

    /**
     * Lowercase and drop every non-alphanumeric run to one space, so two renderings of the same
     * name compare equal.
     */
    private fun normal(text: String): String =
        text.lowercase().replace(Regex("[^a-z0-9]+"), " ").trim()

    /** Personas match by name; a missing name matches any persona. */
    private fun samePersona(one: String?, other: String?): Boolean =
        if (one.isNullOrBlank() || other.isNullOrBlank()) true else normal(one) == normal(other)

    /**
     * The two use cases start on the same route. Both starts are reduced to a template, so
     * different id notations for the same page compare equal. A missing start matches any.
     */
    private fun sameStart(one: String?, other: String?): Boolean =
        one == null || other == null || ScreenKeys.template(one, pages) == ScreenKeys.template(other, pages)
}
