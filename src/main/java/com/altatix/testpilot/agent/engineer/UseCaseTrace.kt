package com.altatix.testpilot.agent.engineer

import com.altatix.automator.scan.UseCaseCoverage
import com.altatix.testpilot.agent.code.CodeReader
import com.altatix.testpilot.agent.screen.ScreenKeys
import com.altatix.testpilot.agent.webexplore.CoverageLedger
import com.altatix.testpilot.facts.CodeFacts
import com.altatix.testpilot.facts.ScreenOutlines
import com.altatix.testpilot.scenario.ApiEndpoint
import com.altatix.testpilot.scenario.AppPage
import com.altatix.testpilot.scenario.RouteMatch

/**
 * The chain of a use case, fetched mechanically so the agent examines it instead of hunting:
 * the screen, its code, what the explorer did and the backend handlers it reached.
 *
 * [CALL] and [TABLE] are ONLY guides that mark where the agent should read_code, not facts
 * or conclusions.
 */
class UseCaseTrace(
    private val pages: List<AppPage>,
    private val endpoints: List<ApiEndpoint>,
    private val read: suspend (String) -> String?,
    private val outlines: ScreenOutlines?,
    private val facts: CodeFacts?,
) {
    suspend fun of(use: UseCaseCoverage, ledger: CoverageLedger): String {
        val out = StringBuilder()
        out.appendLine(
            "Trace of ${use.id} \"${use.title}\" (${use.state}" +
                (use.verdict?.let { ", $it" } ?: "") +
                "): ${use.steps.size} steps walked, ${use.requests.size} requests seen."
        )
        // The query string is dropped before matching, so "/orders?id=3" can match the route
        // "/orders".
        val start = use.start?.let { ScreenKeys.page(it).substringBefore('?') }
        val route = start?.let { RouteMatch.find(it, pages) }
        // The screen's own code, read from its syntax tree.
        val outline = route
            ?.let { outlines?.around(it.file) }

        out.appendLine()
        out.appendLine(
            "1. The screen: ${start ?: "unknown"}" +
                (route?.let { " → ${it.file}:${it.line} (route ${it.path})" }
                    ?: ", no route in the code matches it")
        )
        // The handlers the screen wires, the requests it builds and its state.
        if (outline != null && route != null) {
            // Only nodes that open something or lead somewhere are listed.
            val nodes = outline.nodes.filter { it.opens != null || it.leadsTo != null }
            out.appendLine("2. What the screen's code does (from its syntax tree, ${outline.files.size} files):")
            nodes.take(MAX_ITEMS).forEach { out.appendLine("   - ${it.said()}") }
            if (nodes.size > MAX_ITEMS) {
                out.appendLine(
                    "   - … ${nodes.size - MAX_ITEMS} more handlers: " +
                        "screen_outline ${route.file} shows them all"
                )
            }
            outline.calls.take(MAX_ITEMS).forEach { out.appendLine("   - request in the code: ${it.said()}") }
            outline.states.take(MAX_ITEMS).forEach { out.appendLine("   - state: ${it.said()}") }
        }
        if (use.steps.isNotEmpty()) {
            out.appendLine("3. What the explorer did:")
            use.steps.forEach { out.appendLine("   - ${it.intent}: ${it.step.said()}") }
            use.observed?.let { out.appendLine("   Observed: $it") }
        }

        // Endpoints come from two sources: requests the explorer saw and calls written in the
        // screen's code. Calls with method "QUERY" are not matched against the ledger.
        val reached = use.requests
            .mapNotNull { request ->
                ledger.endpoint(request.method, request.path)?.let {
                    it to "${request.method} ${request.path} → ${request.status}"
                }
            } +
            // Endpoints reached from the code as written.
            (outline?.calls.orEmpty())
                .filter { it.method != "QUERY" }
                .mapNotNull { call ->
                    ledger.endpoint(call.method, call.path)
                        ?.let { it to "in the code at ${call.file}:${call.line}" }
                }
        // Observed requests come before code calls in reached, so when both reach the same
        // endpoint, distinctBy keeps the observed request with its status as the reason shown.
        val listed = reached.distinctBy { it.first }
        out.appendLine(
            "4. The backend:" +
                if (listed.isNotEmpty()) "" else
                " no endpoint of the code matched the requests; list_endpoints and " +
                    "read_endpoint_code to find it."
        )
        for ((endpoint, why) in listed.take(MAX_ENDPOINTS)) {
            out.appendLine(handler(endpoint, why))
        }
        // Say how many endpoints were left out and what to run instead.
        if (listed.size > MAX_ENDPOINTS) {
            out.appendLine(
                "   … ${listed.size - MAX_ENDPOINTS} more endpoints: " +
                    "read_endpoint_code for each"
            )
        }
        out.appendLine(
            "5. Then follow it yourself: read_code each function the handler calls, down to the " +
                "tables it reads or writes; what it answers; and what the screen's code does with " +
                "the answer. Cite each part as file:line in confirm_use_case."
        )
        // Every section ends with appendLine, so the trailing newline is trimmed.
        return out.toString().trimEnd()
    }

    private suspend fun handler(endpoint: ApiEndpoint, why: String): String {
        val out = StringBuilder()
        out.appendLine("   - ${endpoint.method} ${endpoint.path} ($why) → handler ${endpoint.file}:${endpoint.line}")
        // If the file cannot be read, the entry stays as its one header line.
        val content = read(endpoint.file) ?: return out.toString().trimEnd()
        // The lines of the handler's declaration.
        val declared = CodeReader
            .declaration(endpoint.file, content, endpoint.line)
        // The declaration's lines are 1-based and inclusive, so (10, 14) becomes subList(9, 14),
        // which is lines 10 to 14. With no declaration the scope is empty and no calls are listed.
        val scope = declared
            ?.let { content.lines().subList(it.first - 1, it.second).joinToString("\n") }
            .orEmpty()
        declared?.let {
            out.appendLine(
                "     its declaration: lines ${it.first}–${it.second} " +
                    "(read_code ${endpoint.file} line ${endpoint.line})"
            )
        }
        // Names of the calls in the declaration only; their bodies are the agent's job,
        // through find_code / read_code.
        val calls = CALL.findAll(scope)
            .map { it.groupValues[1] }
            .filter { it !in NOT_CALLS && it.first().isLetter() }
            .distinct()
            .take(MAX_ITEMS)
            .toList()
        if (calls.isNotEmpty()) out.appendLine("     calls: ${calls.joinToString()}")
        // Tables are searched in the whole file, not just the declaration, which is why the output
        // says "named in its file".
        val tables = TABLE.findAll(content)
            .map { m -> m.groupValues.drop(1).first { it.isNotEmpty() } }
            .distinct()
            .take(MAX_ITEMS)
            .toList()
        if (tables.isNotEmpty()) {
            out.appendLine("     tables or entities named in its file: ${tables.joinToString()}")
        }
        // The rules and guards found in the handler's file.
        facts?.of(endpoint.file)?.facts
            ?.filter { it.kind == "rule" || it.kind == "guard" }
            ?.take(MAX_ITEMS)
            ?.forEach { fact ->
                out.appendLine(
                    "     ${fact.kind} ${fact.file}:${fact.line} \"${fact.text}\"" +
                        (fact.detail?.let { " ($it)" } ?: "")
                )
            }
        return out.toString().trimEnd()
    }

    companion object {
        // Caps on how much of each list the trace shows.
        private const val MAX_ITEMS = 12
        /**
         * This cap is lower than MAX_ITEMS because each endpoint expands into several lines of
         * calls, tables and facts.
         */
        private const val MAX_ENDPOINTS = 6

        // Only used to list candidates; the agent decides what matters by reading further.
        private val CALL = Regex("""\b([a-zA-Z_][\w.]*)\s*\(""")
        /**
         * CALL also matches keywords and common library calls such as "if (", so those names are
         * dropped here.
         */
        private val NOT_CALLS = setOf(
            "if", "for", "while", "when", "switch", "catch", "return", "function", "fun",
            "require", "println", "listOf", "mapOf", "setOf", "emptyList",
            "String", "Int", "Long",
        )
        /**
         * A FROM, INTO, UPDATE or JOIN name needs at least three characters, so shorter words
         * after those keywords are not taken as tables.
         */
        private val TABLE = Regex(
            "@Table\\(\\s*(?:name\\s*=\\s*)?\"(\\w+)\"" +
                "|\\bTable\\(\\s*\"(\\w+)\"\\)" +
                "|\\b(?:FROM|INTO|UPDATE|JOIN)\\s+\"?([a-zA-Z_][a-zA-Z0-9_]{2,})\"?\\b" +
                "|@Entity\\b[^\\n]*\\n[^\\n]*class\\s+(\\w+)" +
                // SQLAlchemy's __tablename__ on a model class.
                "|__tablename__\\s*=\\s*['\"](\\w+)['\"]",
        )
    }
}
