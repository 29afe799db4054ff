package com.altatix.testpilot.agent.explorer

import com.altatix.ai.session.SessionBudget
import com.altatix.ai.session.SessionContext
import com.altatix.ai.session.SessionEnd
import com.altatix.ai.session.SessionRefusal
import com.altatix.ai.session.SessionWindow
import com.altatix.automator.scan.AriaNode
import com.altatix.automator.scan.ScanConfig
import com.altatix.automator.scan.ScanPaths
import com.altatix.automator.scan.ScreenRequest
import com.altatix.automator.scan.UseCaseCoverage
import com.altatix.automator.scan.UseCaseStep
import com.altatix.automator.web.WebStep
import com.altatix.testpilot.agent.TestPilotAgent
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import kotlin.text.MatchResult
import kotlin.text.Regex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * An agent for one explorer session. The token names this run's fixture files and is turned back
 * into the {run} placeholder in text it hands on.
 */
class ExplorerAgent(
    private val config: ScanConfig,
    private val token: String,
    private val budget: SessionBudget,
    private val id: String?,
) : TestPilotAgent<ExplorerSession, SessionEnd> {
    /** The path the session stands on. */
    private var here: String = ""

    private var target: String? = null

    /** The session's window, once the session has made it, so the host can read what it holds. */
    private var window: SessionWindow? = null

    companion object {
        /** The folder for one app, from its id. */
        fun folder(id: String): String = id.replace(Regex("[^A-Za-z0-9_-]"), "_")

        /** The budget for one explorer session. */
        val SESSION = SessionBudget(40, 50, 360_000L)

        /**
         * Read once when the companion loads. If the resource is absent, the !! throws and the
         * class cannot initialise.
         */
        val SYSTEM: String = TestPilotAgent::class.java.getResource("/prompts/explorer.md")!!.readText()

        // The shape of an element to act on: role and name as in the tree, and the step's intent
        // in plain words.
        private fun target() = JsonObjectSchema.builder()
            .addStringProperty("role", "The role, as in the tree.")
            .addStringProperty("name", "The exact name, as in the tree.")
            .addStringProperty(
                "intent",
                "What this step is for, in a person's words (\"Fill in the client's name\"). It becomes the written test's step.",
            )
            .required("role", "name")
            .build()

        /**
         * The value's key varies, so this one shape serves fields that take different kinds of
         * value. Role, name and value are required; intent is optional.
         */
        private fun field(
            valueKey: String,
            valueDescription: String,
        ) = JsonObjectSchema.builder()
            .addStringProperty("role", "The field's role, as in the tree.")
            .addStringProperty("name", "Its exact name.")
            .addStringProperty(valueKey, valueDescription)
            .addStringProperty(
                "intent",
                "What this step is for, in a person's words (\"Fill in the client's name\"). It becomes the written test's step.",
            )
            .required("role", "name", valueKey)
            .build()

        /**
         * Only the path is required; intent is optional.
         */
        private fun path(description: String) = JsonObjectSchema.builder()
            .addStringProperty("path", description)
            .addStringProperty(
                "intent",
                "What this step is for, in a person's words (\"Fill in the client's name\"). It becomes the written test's step.",
            )
            .required("path")
            .build()
    }

    /** One walk through a use: where it started, the steps taken, the requests seen and the screens passed. */
    private class Walk(val id: String, val from: Long, val start: List<WebStep>) {
        val steps: MutableList<UseCaseStep> = mutableListOf()
        /**
         * This may hold the same request more than once; closed keeps one of each.
         */
        val requests: MutableList<ScreenRequest> = mutableListOf()
        val screens: MutableList<String> = mutableListOf()

        /** Whether the walk set an input's files. */
        var uploads: Boolean = false
    }

    /** The address as a normalised path of the scanned site, or null when it is not on that site. */
    private fun pathOf(address: String): String? {
        // A malformed address gives null instead of throwing.
        val url = runCatching { URI(address) }.getOrNull() ?: return null
        // If the origin itself cannot be parsed, no address counts as on the site.
        val origin = runCatching { URI(config.origin) }.getOrNull() ?: return null
        return if (url.scheme == origin.scheme && url.host.equals(origin.host, true) && port(url) == port(origin)) {
            // An address with no path, such as a mailto address, counts as "/". The query is kept
            // still encoded, after a "?".
            ScanPaths.normal((url.rawPath ?: "/") + (url.rawQuery?.let { "?$it" } ?: ""))
        } else {
            null
        }
    }

    private fun port(url: URI) = if (url.port > 0) url.port else if (url.scheme == "https") 443 else 80

    /**
     * A file to upload, made once in the fixtures folder: a one-pixel png, a minimal PDF or a CSV
     * with a header row. Any other kind is refused.
     */
    private suspend fun fixture(extension: String): Path = runInterruptible(Dispatchers.IO) {
        // The run's token is in the name, so each run gets its own fixtures.
        val file = config.folder.resolve("fixtures").resolve("e2e-$token.$extension")
        // An existing file is reused as it is and never rewritten.
        if (!Files.exists(file)) {
            // The folders are made before the kind is checked, so a refused extension still leaves
            // them in place.
            Files.createDirectories(file.parent)
            when (extension) {
                "png" -> Files.write(
                    file,
                    Base64.getDecoder().decode(
                        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==",
                    ),
                )
                "pdf" -> Files.writeString(
                    file,
                    "%PDF-1.1\n" +
                        "1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n" +
                        "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n" +
                        "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\n" +
                        "trailer<</Root 1 0 R>>\n%%EOF\n",
                )
                "csv" -> Files.writeString(file, "name,email\nE2E $token,e2e.$token@example.test\n")
                else -> throw SessionRefusal("$extension is not a file the engine makes: png, pdf or csv.")
            }
        }
        // The same path comes back whether the file was just made or already there.
        file
    }

    /** The text with the run's token put back as the `{run}` placeholder. */
    private fun generalBack(back: String?): String? = back?.replace(token, "{run}")

    /** The session's context: a window holding the budget's whole results, kept for the host to read. */
    private fun sessionContext(
        scope: CoroutineScope,
        summarize: suspend (String) -> String,
    ): SessionContext = SessionWindow(scope, wholeResults = budget.wholeResults, summarize = summarize).also { window = it }

    /** A hint in quotes. */
    private fun quoted(h: String): String = "\"$h\""

    /** The use, marked as committed. */
    private fun committed(use: UseCaseCoverage): UseCaseCoverage = use.copy(committedToScreen = true)

    /** The path a test answers to: normalised, without its query. */
    private fun observed(path: String): String = ScanPaths.normal(path).substringBefore('?')

    /**
     * Group 1 is the state. An unmatched or blank group 2 yields an empty string, which becomes
     * null.
     */
    private fun stateKind(m: MatchResult): Pair<String, String?> = m.groupValues[1] to m.groupValues[2].ifBlank { null }

    /**
     * For example, "POST /api/items → 201".
     */
    private fun said(r: ScreenRequest): String = "${r.method} ${r.path} → ${r.status}"

    /**
     * Unlike said, this leaves out the status, so requests that differ only in outcome read the
     * same.
     */
    private fun saidPath(r: ScreenRequest): String = "${r.method} ${r.path}"

    private fun saidName(n: AriaNode): String = "\"${n.name}\""

    /** The use as begun on the screen the session stands on, with the given persona or its own. */
    private fun begun(persona: String?, use: UseCaseCoverage): UseCaseCoverage =
        use.copy(screenPath = here, persona = persona ?: use.persona)

    /**
     * The use with what its walk found. A walked use that uploads a file gets a reason, unless one
     * was given, since the written test stops before the upload.
     */
    private fun closed(
        state: String?,
        walk: Walk,
        reason: String?,
        n: String,
        kept: List<UseCaseStep>,
        screen: UseCaseCoverage,
    ): UseCaseCoverage = screen.copy(
        status = state,
        unproven = reason ?: if (walk.uploads && state == "walked") {
            "a file is uploaded: the written test stops before it"
        } else {
            // A given reason always wins. The upload reason applies only when the state is exactly
            // "walked".
            null
        },
        conducted = n,
        steps = kept + walk.steps,
        requests = walk.requests.distinct(),
        walkedScreens = walk.screens.toList(),
    )
}
