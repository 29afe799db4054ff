// Replacement for the maker's spec runner (the (SpecRun) -> Flow<SpecEvent> the host hands in): written from this project's callers.
package com.altatix.automator.spec

import com.altatix.automator.web.WebDriver
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.concurrent.thread
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

/**
 * Runs a Playwright Test spec with Node and the npm package `@playwright/test` against Debian's
 * Chromium, through a generated config and a JSON-lines reporter; hand it in as `SpecRunner::run`.
 */
object SpecRunner {
    private val json = JsonMapper.builder().build()

    /** What the reporter puts before each of its lines. */
    private const val MARK = "@@testpilot "

    /**
     * Runs [run]'s spec and reports it as it goes: [SpecEvent.Began], the steps and actions, a
     * [SpecEvent.Failed] for a failing test, then [SpecEvent.Ended]; [SpecEvent.CouldNotRun] when
     * Node or `@playwright/test` is missing. `@playwright/test` is taken from the `node_modules` of
     * the working directory (the project root).
     */
    fun run(run: SpecRun): Flow<SpecEvent> = callbackFlow {
        val root = Paths.get("").toAbsolutePath()
        val cli = root.resolve("node_modules/@playwright/test/cli.js")
        if (!Files.isRegularFile(cli)) {
            send(SpecEvent.CouldNotRun("Playwright Test is not installed: run `npm install` in $root."))
            close()
            awaitClose()
            return@callbackFlow
        }
        val work = Files.createTempDirectory("testpilot-spec")
        Files.createSymbolicLink(work.resolve("node_modules"), root.resolve("node_modules").toAbsolutePath())
        Files.writeString(work.resolve("check.spec.ts"), run.spec)
        SpecRunner::class.java.getResourceAsStream("reporter.js")!!.use { Files.copy(it, work.resolve("reporter.js")) }
        Files.writeString(work.resolve("playwright.config.js"), config(run, work))
        val process = try {
            ProcessBuilder("node", cli.toString(), "test", "--config", work.resolve("playwright.config.js").toString())
                .directory(work.toFile())
                .also { it.environment() += mapOf("PLAYWRIGHT_SKIP_BROWSER_DOWNLOAD" to "1", "FORCE_COLOR" to "0") }
                .start()
        } catch (missing: IOException) {
            send(SpecEvent.CouldNotRun("Node could not be started: ${missing.message}"))
            close()
            awaitClose()
            return@callbackFlow
        }
        val errors = StringBuffer()
        thread(isDaemon = true, name = "spec-errors") {
            process.errorStream.bufferedReader().forEachLine { if (errors.length < 8_000) errors.append(it).append('\n') }
        }
        thread(isDaemon = true, name = "spec-events") {
            var ended = false
            process.inputStream.bufferedReader().forEachLine { line ->
                if (line.startsWith(MARK)) {
                    val event = event(json.readTree(line.removePrefix(MARK)))
                    if (event is SpecEvent.Ended) ended = true
                    trySendBlocking(event)
                }
            }
            val code = process.waitFor()
            if (!ended) trySendBlocking(SpecEvent.CouldNotRun("Playwright Test stopped (exit $code): ${errors.toString().trim().takeLast(2_000)}"))
            channel.close()
        }
        awaitClose {
            // Chromium is Node's child: it goes first, so nothing outlives a stopped run.
            process.descendants().forEach { it.destroyForcibly() }
            process.destroyForcibly()
            Files.deleteIfExists(work.resolve("node_modules"))
            if (run.folder != null) work.toFile().deleteRecursively()
        }
    }

    private fun config(run: SpecRun, work: Path): String {
        fun js(value: Any?) = json.writeValueAsString(value)
        val args = WebDriver.ARGS + listOfNotNull(run.port?.let { "--remote-debugging-port=$it" })
        val use = buildString {
            append("baseURL: ${js(run.origin)}, headless: ${run.headless}, screenshot: 'only-on-failure', trace: 'off', ")
            run.session?.let { append("storageState: ${js(it.toAbsolutePath().toString())}, ") }
            append("launchOptions: { executablePath: ${js(WebDriver.CHROMIUM.toString())}, args: ${js(args)} }")
        }
        val output = (run.folder ?: work).resolve("results").toAbsolutePath().toString()
        return """
            module.exports = {
              testDir: ${js(work.toString())},
              testMatch: ['check.spec.ts'],
              outputDir: ${js(output)},
              workers: 1,
              retries: 0,
              timeout: ${run.timeout.inWholeMilliseconds},
              reporter: [[${js(work.resolve("reporter.js").toString())}]],
              use: { $use },
            };
        """.trimIndent()
    }

    private fun event(e: JsonNode): SpecEvent {
        fun text(name: String) = e.get(name)?.takeUnless { it.isNull }?.asString()
        return when (text("type")) {
            "began" -> SpecEvent.Began
            "stepBegan" -> SpecEvent.StepBegan(e.get("index").asInt(), text("title").orEmpty())
            "stepEnded" -> SpecEvent.StepEnded(e.get("index").asInt(), text("title").orEmpty(), e.get("durationMs").asLong(), text("error"))
            "actionBegan" -> SpecEvent.ActionBegan(text("title").orEmpty())
            "actionEnded" -> SpecEvent.ActionEnded
            "failed" -> SpecEvent.Failed(
                text("message").orEmpty(),
                e.get("line")?.takeUnless { it.isNull }?.asInt(),
                text("snippet"),
                text("screenshot")?.let { Paths.get(it) },
            )
            "testEnded" -> SpecEvent.TestEnded
            else -> SpecEvent.Ended(
                when (text("status")) {
                    "passed" -> SpecStatus.PASSED
                    "timedout" -> SpecStatus.TIMED_OUT
                    "interrupted" -> SpecStatus.INTERRUPTED
                    "skipped" -> SpecStatus.SKIPPED
                    else -> SpecStatus.FAILED
                },
                e.get("durationMs").asLong(),
            )
        }
    }
}
