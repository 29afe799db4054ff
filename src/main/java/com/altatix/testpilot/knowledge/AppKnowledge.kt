package com.altatix.testpilot.knowledge

import com.altatix.automator.scan.EndpointCoverage
import com.altatix.automator.scan.Persona
import com.altatix.automator.scan.ScanCoverage
import com.altatix.automator.scan.ScanFinding
import com.altatix.automator.scan.ScannedScreen
import com.altatix.automator.web.WebStep
import com.altatix.client.request.TestCaseRequest

/**
 * The distilled, durable record of one scan: everything a developer may ask about, in one structure.
 *
 * * `useCases` — the **primary** index; each handed back with the evidence that verdict was claimed
 *   from and the trace ([TracePart]) of how the scan exercised it.
 * * `screens` — what each screen is *for* and how it was reached.
 * * `endpoints` — reachability from the scan.
 * * `bugs` / `disagreements` — the findings split into two classes, kept apart so neither is averaged with the other.
 * * `gaps` — what was found but never reached, each with the reason.
 * * `tests` — the generated specs behind the run.
 * * `summary` — the scan's summary, if any.
 */
data class AppKnowledge(
    val scanId: String,
    val root: String? = null,
    val origin: String,
    val madeAt: Long,
    val personas: List<Persona> = emptyList(),
    val useCases: List<UseCaseRecord> = emptyList(),
    val screens: List<ScreenSummary> = emptyList(),
    val endpoints: List<EndpointCoverage> = emptyList(),
    val bugs: List<ScanFinding> = emptyList(),
    val disagreements: List<ScanFinding> = emptyList(),
    val gaps: List<String> = emptyList(),
    val tests: List<TestCaseRequest> = emptyList(),
    val summary: String? = null,
) {
    companion object {
        /**
         * Fold the pieces a save persists into one [AppKnowledge]. Deterministic; the trace strings are
         * regrouped — `evidence …` lines become the evidence pointers, every other line a [TracePart].
         * [output] is the raw timestamped lines keyed by case id.
         */
        fun of(
            scanId: String,
            root: String?,
            origin: String,
            madeAt: Long,
            coverage: ScanCoverage,
            screens: List<ScannedScreen>,
            tests: List<TestCaseRequest>,
            output: Map<String, List<String>> = emptyMap(),
        ): AppKnowledge {
            // Specs are matched to use cases by title, not id. When two specs share a title,
            // associateBy keeps the last one, and a use case with no matching spec gets an empty
            // web list.
            val specAt = tests.associateBy { it.title }
            // Each use case keeps the order of coverage.useCases. Its trace lines are split by the
            // literal "evidence " prefix, so one line never appears in both evidence and trace.
            val useCases = coverage.useCases.map { u ->
                UseCaseRecord(
                    id = u.id,
                    title = u.title,
                    persona = u.persona,
                    // first path segment of the start route, without query or fragment; null when blank
                    area = u.start?.trim('/')?.substringBefore('/')?.substringBefore('?')?.substringBefore('#')?.ifBlank { null },
                    foundBy = u.foundBy,
                    verdict = u.verdict,
                    state = u.state,
                    reason = u.why,
                    condition = u.condition,
                    start = u.start,
                    commits = u.commits,
                    evidence = u.trace.filter { it.startsWith("evidence ") }.map { it.removePrefix("evidence ") },
                    trace = u.trace.filterNot { it.startsWith("evidence ") }.map { TracePart.of(it) },
                    expected = u.expected,
                    observed = u.observed,
                    serverOutput = output[u.id].orEmpty(),
                    agrees = u.verdict?.let { it == "confirmed" && u.differences.isEmpty() },
                    differences = u.differences,
                    steps = u.steps.map { "${it.intent}: ${it.step.said()}" },
                    written = specAt[u.title]?.web.orEmpty(),
                    proven = u.replayed,
                )
            }
            // A screen's purpose is looked up by its path and is null when coverage has no entry
            // for it.
            val screenSummaries = screens.map { s ->
                ScreenSummary(
                    path = s.path,
                    title = s.title,
                    heading = s.heading,
                    purpose = coverage.purposes[s.path],
                    status = s.status,
                    reachedBy = s.reachedBy.map(WebStep::said),
                )
            }
            val bugs = coverage.findings.filter { it.kind == "bug" }
            // Every kind other than exactly "bug" lands here, so the two lists always split the
            // findings with nothing dropped.
            val disagreements = coverage.findings.filter { it.kind != "bug" }
            // Each unreached item becomes one readable line, in this order: use cases, then
            // routes, then endpoints. For example, use case u1 titled Login with state failed and
            // no verdict or reason yields `Use case u1 "Login": failed`. A route or endpoint
            // without a reason falls back to "not reached" or "not called".
            val gaps =
                coverage.useCases.filterNot { it.covered }.map {
                    "Use case ${it.id} \"${it.title}\": ${it.state}${it.verdict?.let { v -> ", $v" } ?: ""}${it.why?.let { w -> ": $w" } ?: ""}"
                } +
                    coverage.routes.filterNot { it.reached }.map {
                        "Route ${it.route} (${it.file}:${it.line}): ${it.why ?: "not reached"}"
                    } +
                    coverage.endpoints.filterNot { it.reached }.map {
                        "Endpoint ${it.method} ${it.path} (${it.file}:${it.line}): ${it.why ?: "not called"}"
                    }
            // Personas, endpoints and summary are passed through from coverage unchanged.
            return AppKnowledge(
                scanId = scanId,
                root = root,
                origin = origin,
                madeAt = madeAt,
                personas = coverage.personas,
                useCases = useCases,
                screens = screenSummaries,
                endpoints = coverage.endpoints,
                bugs = bugs,
                disagreements = disagreements,
                gaps = gaps,
                tests = tests,
                summary = coverage.summary,
            )
        }
    }
}
