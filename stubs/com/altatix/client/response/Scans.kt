// Replacement for the maker's com.altatix.client.response web-explore (scan) types: written from this project's callers.
package com.altatix.client.response

import com.altatix.client.request.TestWebStep

/** A web explore: its state, the screens and links found and the coverage worked out. */
data class TestScanResponse(
    val id: String,
    val project: String,
    val target: String?,
    val origin: String,
    val state: String,
    val startedAt: Long,
    val summary: String? = null,
    val message: String? = null,
    val note: String? = null,
    val visit: TestScreenVisit? = null,
    val screens: List<TestScreenResponse> = emptyList(),
    val links: List<TestScreenLinkResponse> = emptyList(),
    val failed: Map<String, String> = emptyMap(),
    val coverage: TestScanCoverage? = null,
    val activity: List<TestScanActivity> = emptyList(),
    val limited: Boolean = false,
    val startedBy: String? = null,
    val finishedAt: Long? = null,
    val step: String? = null,
    val planning: Boolean = false,
    val progress: Int = 0,
    val error: String? = null,
    val plannedScreens: Int = 0,
)

/** The screen being visited, how deep and from where. */
data class TestScreenVisit(val path: String, val depth: Int, val from: String?)

/** A screen found by an explore. */
data class TestScreenResponse(
    val index: Int,
    val path: String,
    val title: String? = null,
    val heading: String? = null,
    val actions: List<TestScreenAction> = emptyList(),
    val requests: List<TestScreenCall> = emptyList(),
    val depth: Int = 0,
    val status: Int = 200,
    val code: String? = null,
    val reachedBy: List<TestWebStep> = emptyList(),
)

/** Something a person can do on a screen. */
data class TestScreenAction(val role: String, val name: String, val url: String? = null)

/** An HTTP call a screen made. */
data class TestScreenCall(val method: String, val path: String, val status: Int)

/** A link from one screen to another. */
data class TestScreenLinkResponse(val from: String, val to: String, val name: String)

/** One line of an explore's activity log. */
data class TestScanActivity(
    val agent: String,
    val kind: String,
    val text: String,
    val tool: String? = null,
    val at: Long,
    val session: String? = null,
    val charter: String? = null,
)

/** What an explore covered: use cases, personas, routes, endpoints, findings and sessions. */
data class TestScanCoverage(
    val useCases: List<TestUseCaseCoverage> = emptyList(),
    val personas: List<TestPersona> = emptyList(),
    val routes: List<TestRouteCoverage> = emptyList(),
    val endpoints: List<TestEndpointCoverage> = emptyList(),
    val findings: List<TestScanFinding> = emptyList(),
    val sessions: List<TestSessionNote> = emptyList(),
    val summary: String? = null,
)

/** A use case an explore found or tried, with its steps, verdict and proof in code. */
data class TestUseCaseCoverage(
    val id: String,
    val key: String = "",
    val similarTo: List<String> = emptyList(),
    val title: String,
    val foundBy: String,
    val persona: String? = null,
    val state: String,
    val verdict: String? = null,
    val why: String? = null,
    val start: String? = null,
    val condition: String? = null,
    val commits: Boolean = false,
    val steps: List<TestUseCaseStep> = emptyList(),
    val observed: String? = null,
    val expected: String? = null,
    val trace: List<String> = emptyList(),
    val differences: List<String> = emptyList(),
    val requests: List<TestScreenCall> = emptyList(),
    val screens: List<String> = emptyList(),
    val replayed: Boolean? = null,
    val asked: String? = null,
    val code: List<TestCodeProof> = emptyList(),
    val replay: List<String?> = emptyList(),
    val formerKeys: List<String> = emptyList(),
    val named: String? = null,
    val covered: Boolean = false,
)

/** One step of a use case as walked. */
data class TestUseCaseStep(
    val intent: String,
    val step: TestWebStep,
    val picture: String? = null,
    val at: String? = null,
    val seen: String? = null,
    val passed: Boolean = true,
)

/** A piece of code that backs a use case. */
data class TestCodeProof(
    val file: String,
    val line: Int,
    val symbol: String?,
    val from: Int,
    val to: Int,
    val excerpt: String,
    val part: Int,
)

/** A persona an explore worked out. */
data class TestPersona(
    val name: String,
    val role: String?,
    val goals: List<String>,
    val evidence: List<String>,
    val blocked: String?,
)

/** Whether a route in the code was reached. */
data class TestRouteCoverage(
    val route: String,
    val file: String,
    val line: Int,
    val reached: Boolean,
    val screen: String? = null,
    val why: String? = null,
)

/** Whether an endpoint in the code was reached. */
data class TestEndpointCoverage(
    val method: String,
    val path: String,
    val file: String,
    val line: Int,
    val reached: Boolean,
    val status: Int? = null,
    val by: String? = null,
    val note: String? = null,
    val why: String? = null,
)

/** Something an explore found worth telling. */
data class TestScanFinding(
    val at: String?,
    val text: String,
    val file: String? = null,
    val line: Int? = null,
    val kind: String? = null,
)

/** The notes of one explore session. */
data class TestSessionNote(
    val charter: String,
    val covered: List<String>,
    val bugs: List<String>,
    val questions: List<String>,
)
