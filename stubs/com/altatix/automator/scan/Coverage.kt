// Replacement for the maker's com.altatix.automator.scan coverage records (ScannedScreen, ScanCoverage and the records in it): written from this project's callers.
package com.altatix.automator.scan

import com.altatix.automator.web.WebStep
import com.fasterxml.jackson.annotation.JsonIgnore
import java.nio.file.Path

/** A screen the scan read: its [actions], the app [requests] it made, and the steps that reach it. */
data class ScannedScreen(
    val path: String,
    val title: String,
    val heading: String?,
    val screenshot: Path,
    val actions: List<AriaNode>,
    val requests: List<ScreenRequest>,
    val depth: Int,
    val status: Int,
    val reachedBy: List<WebStep> = emptyList(),
)

/** A link from one screen's path to another's, named [name]. */
data class ScreenLink(val from: String, val to: String, val name: String?)

/** A request the app made: method, app path with query, and status. */
data class ScreenRequest(val method: String, val path: String, val status: Int)

/** What an explore covered; it is also sent as an event when it is the explore's result. */
data class ScanCoverage(
    val useCases: List<UseCaseCoverage> = emptyList(),
    val personas: List<Persona> = emptyList(),
    val routes: List<RouteCoverage> = emptyList(),
    val endpoints: List<EndpointCoverage> = emptyList(),
    val findings: List<ScanFinding> = emptyList(),
    val sessions: List<SessionNote> = emptyList(),
    val purposes: Map<String, String> = emptyMap(),
    val summary: String? = null,
) : CoverageChanged {
    /** This coverage itself, as the event's payload. */
    @get:JsonIgnore
    override val coverage: ScanCoverage get() = this
}

/** A route found in the code and whether a [screen] reached it (or [why] not). */
data class RouteCoverage(
    val route: String,
    val file: String,
    val line: Int,
    val reached: Boolean = false,
    val screen: String? = null,
    val why: String? = null,
)

/** An endpoint found in the code and whether the explore called it. */
data class EndpointCoverage(
    val method: String,
    val path: String,
    val file: String,
    val line: Int,
    val reached: Boolean = false,
    val status: Int? = null,
    val by: String? = null,
    val note: String? = null,
    val why: String? = null,
)

/** A person who uses the app, with their [goals]. */
data class Persona(
    val name: String,
    val goals: List<String> = emptyList(),
    val role: String? = null,
    val evidence: List<String> = emptyList(),
    val blocked: String? = null,
)

/** Another name of [Persona]. */
typealias PersonaCoverage = Persona

/** Something noted [at] a route; [kind] is note, bug, disagreement, unseen, failed and the like. */
data class ScanFinding(
    val at: String,
    val text: String,
    val file: String? = null,
    val line: Int? = null,
    val kind: String = "note",
)

/** What one charter's session covered, and the bugs and questions it raised. */
data class SessionNote(val charter: String, val covered: List<String>, val bugs: List<String>, val questions: List<String>)

/** Lines of code that back a use case. */
data class CodeProof(
    val file: String,
    val line: Int,
    val symbol: String?,
    val from: Int,
    val to: Int,
    val excerpt: String,
    val part: Int,
)

/** A person's charter for an explore session. */
data class PersonCharter(val id: String, val title: String, val persona: String?, val notes: String?, val start: String?)

/** One step of a use case as it was done. */
data class UseCaseStep(
    val intent: String,
    val step: WebStep,
    val picture: String? = null,
    val at: String? = null,
    val seen: String? = null,
    val passed: Boolean = true,
)

/** A use case of the app and how far the explore got with it. */
data class UseCaseCoverage(
    val id: String,
    val title: String,
    val foundBy: String = "qa",
    val persona: String? = null,
    val state: String = "not-tried",
    val verdict: String? = null,
    val why: String? = null,
    val note: String? = null,
    val start: String? = null,
    val condition: String? = null,
    val commits: Boolean = false,
    val steps: List<UseCaseStep> = emptyList(),
    val observed: String? = null,
    val asked: String? = null,
    val expected: String? = null,
    val trace: List<String> = emptyList(),
    val differences: List<String> = emptyList(),
    val requests: List<ScreenRequest> = emptyList(),
    val screens: List<String> = emptyList(),
    val replayed: Boolean? = null,
    val code: List<CodeProof> = emptyList(),
    val replay: List<String?>? = null,
    val formerKeys: List<String> = emptyList(),
    val feature: String? = null,
    val rank: Int? = null,
) {
    /** Whether the use case was walked through and its verdict confirmed. */
    @get:JsonIgnore
    val covered: Boolean get() = state == "walked" && verdict == "confirmed"
}
