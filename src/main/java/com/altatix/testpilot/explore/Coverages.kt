/*
 * Converts use-case coverage between the scan engine's model and the client response model.
 * `engine` turns one client use case back into an engine `UseCaseCoverage`. `of` turns a whole
 * `ScanCoverage` into a `TestScanCoverage`. Along the way it builds a `UseCaseKey` signature and
 * key for each use case, optionally using the app pages. Each use case also gets the keys of the
 * other use cases that look alike.
 */
package com.altatix.testpilot.explore

import com.altatix.automator.scan.CodeProof
import com.altatix.automator.scan.EndpointCoverage
import com.altatix.automator.scan.Persona
import com.altatix.automator.scan.RouteCoverage
import com.altatix.automator.scan.ScanCoverage
import com.altatix.automator.scan.ScanFinding
import com.altatix.automator.scan.ScreenRequest
import com.altatix.automator.scan.SessionNote
import com.altatix.automator.scan.UseCaseCoverage
import com.altatix.automator.scan.UseCaseStep
import com.altatix.automator.web.WebStep
import com.altatix.client.request.TestWebStep
import com.altatix.client.response.TestCodeProof
import com.altatix.client.response.TestEndpointCoverage
import com.altatix.client.response.TestPersona
import com.altatix.client.response.TestRouteCoverage
import com.altatix.client.response.TestScanCoverage
import com.altatix.client.response.TestScanFinding
import com.altatix.client.response.TestScreenCall
import com.altatix.client.response.TestSessionNote
import com.altatix.client.response.TestUseCaseCoverage
import com.altatix.client.response.TestUseCaseStep
import com.altatix.testpilot.scenario.AppPage
import com.altatix.testpilot.usecase.UseCaseKey

object Coverages {
    /**
     * Threshold for `UseCaseKey.similarity`, compared with `>=`, so a pair scoring exactly 0.6
     * counts as similar.
     */
    const val SIMILAR = 0.6

    /**
     * Copies fields one to one and rebuilds the nested steps, requests and code proofs as engine
     * types. The client-only `key` and `similarTo` are not passed on.
     */
    fun engine(use: TestUseCaseCoverage): UseCaseCoverage = UseCaseCoverage(
        id = use.id,
        title = use.title,
        foundBy = use.foundBy,
        persona = use.persona,
        state = use.state,
        verdict = use.verdict,
        why = use.why,
        start = use.start,
        condition = use.condition,
        commits = use.commits,
        steps = use.steps.map {
            // The `WebStep` arguments are positional, so reordering its parameters could silently
            // swap values of the same type.
            UseCaseStep(it.intent, WebStep(it.step.action, it.step.role, it.step.name, it.step.value, it.step.testId), it.picture, it.at, it.seen, it.passed)
        },
        observed = use.observed,
        asked = use.asked,
        expected = use.expected,
        trace = use.trace,
        differences = use.differences,
        requests = use.requests.map { ScreenRequest(it.method, it.path, it.status) },
        screens = use.screens,
        replayed = use.replayed,
        code = use.code.map { CodeProof(it.file, it.line, it.symbol, it.from, it.to, it.excerpt, it.part) },
        replay = use.replay,
        formerKeys = use.formerKeys,
    )

    fun of(coverage: ScanCoverage, pages: List<AppPage> = emptyList()): TestScanCoverage {
        // `associate` keeps the last entry for a repeated id, so the map has one signature per
        // distinct id.
        val signatures = coverage.useCases.associate { it.id to UseCaseKey.signature(it, pages) }
        // Each key is derived only from its signature, so two use cases can share a key.
        val keys = signatures.mapValues { UseCaseKey.of(it.value) }
        return of(coverage, keys, signatures)
    }

    /**
     * Every use case id must be present in both maps, or `getValue` throws. Each use case is
     * compared with every other one. For example, with A and B both keyed k1 and C keyed k2, A
     * skips B because it shares A's key. A gets `[k2]` only if its similarity to C is at least
     * 0.6. A use case's own key never appears in its list, and `distinct` removes repeats.
     */
    private fun of(
        coverage: ScanCoverage,
        keys: Map<String, String>,
        signatures: Map<String, UseCaseKey.Signature>,
    ): TestScanCoverage = TestScanCoverage(
        useCases = coverage.useCases.map { use ->
            val key = keys.getValue(use.id)
            // Keys of other use cases whose signatures are at least SIMILAR to this one
            val alike = coverage.useCases
                .filter { other ->
                    keys.getValue(other.id) != keys.getValue(use.id) &&
                        UseCaseKey.similarity(signatures.getValue(use.id), signatures.getValue(other.id)) >= SIMILAR
                }
                .map { keys.getValue(it.id) }
                .distinct()
            // `replay` becomes an empty value when it is null. `engine` copies it back unchanged.
            TestUseCaseCoverage(
                id = use.id,
                key = key,
                similarTo = alike,
                title = use.title,
                foundBy = use.foundBy,
                persona = use.persona,
                state = use.state,
                verdict = use.verdict,
                why = use.why,
                start = use.start,
                condition = use.condition,
                commits = use.commits,
                steps = use.steps.map {
                    // `testId` is passed by name, unlike the positional fields before it.
                    TestUseCaseStep(it.intent, TestWebStep(it.step.action, it.step.role, it.step.name, it.step.value, testId = it.step.testId), it.picture, it.at, it.seen, it.passed)
                },
                observed = use.observed,
                expected = use.expected,
                trace = use.trace,
                differences = use.differences,
                requests = use.requests.map { TestScreenCall(it.method, it.path, it.status) },
                screens = use.screens,
                replayed = use.replayed,
                asked = use.asked,
                code = use.code.map { TestCodeProof(it.file, it.line, it.symbol, it.from, it.to, it.excerpt, it.part) },
                replay = use.replay.orEmpty(),
                formerKeys = use.formerKeys,
            )
        },
        personas = coverage.personas.map { TestPersona(it.name, it.role, it.goals, it.evidence, it.blocked) },
        routes = coverage.routes.map { TestRouteCoverage(it.route, it.file, it.line, it.reached, it.screen, it.why) },
        endpoints = coverage.endpoints.map { TestEndpointCoverage(it.method, it.path, it.file, it.line, it.reached, it.status, it.by, it.note, it.why) },
        findings = coverage.findings.map { TestScanFinding(it.at, it.text, it.file, it.line, it.kind) },
        sessions = coverage.sessions.map { TestSessionNote(it.charter, it.covered, it.bugs, it.questions) },
        summary = coverage.summary,
    )
}
