package com.altatix.testpilot.agent.webexplore

import com.altatix.ai.AiModels
import com.altatix.ai.configured
import com.altatix.ai.ModelChoice
import com.altatix.ai.session.SessionEnd
import com.altatix.automator.api.ApiTransport
import com.altatix.automator.api.PlaywrightApiTransport
import com.altatix.automator.scan.AgentActivity
import com.altatix.automator.scan.ScanConfig
import com.altatix.automator.scan.ScanEnded
import com.altatix.automator.scan.ScreenLink
import com.altatix.automator.scan.ScanCoverage
import com.altatix.automator.scan.ScanEvent
import com.altatix.automator.scan.ScanFinding
import com.altatix.automator.scan.ScannedScreen
import com.altatix.automator.scan.Scanner
import com.altatix.automator.scan.UseCaseCoverage
import com.altatix.automator.site.Origins
import com.altatix.automator.web.ExplorePage
import com.altatix.automator.web.WebDriver
import com.altatix.testpilot.agent.TestPilotAgent
import com.altatix.testpilot.agent.code.ApiReader
import com.altatix.testpilot.agent.engineer.EngineerAgent
import com.altatix.testpilot.agent.explorer.ExplorerAgent
import com.altatix.testpilot.agent.explorer.ExplorerSession
import com.altatix.testpilot.agent.screen.ScreenAtlas
import com.altatix.testpilot.agent.screen.ScreenKeys
import com.altatix.testpilot.agent.webexplore.resume.ResumeStore
import com.altatix.testpilot.agent.webexplore.resume.ResumedScreen
import com.altatix.testpilot.agent.webexplore.resume.ResumedSession
import com.altatix.testpilot.facts.CodeFacts
import com.altatix.testpilot.facts.FieldValues
import com.altatix.testpilot.facts.ScreenOutlines
import com.altatix.testpilot.scenario.ApiEndpoint
import com.altatix.testpilot.scenario.AppPage
import com.altatix.testpilot.scenario.AppSource
import com.altatix.testpilot.web.WebRun
import java.nio.file.Path
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Explores a running web app through browser sessions and returns the
 * coverage it reached.
 */
class WebExploreAgent(
    private val models: AiModels,
    private val source: AppSource,
    private val endpoints: suspend () -> List<ApiEndpoint> = { source.endpoints() },
    private val contract: (suspend () -> String?)? = null,
    private val search: (suspend (String) -> List<String>)? = null,
    private val serverOutput: (suspend (baseline: Long, until: Long) -> List<String>)? = null,
    private val floor: ((ScanConfig) -> Flow<ScanEvent>)? = Scanner()::scan,
    /**
     * Opens the browser a session explores ([WebDriver.open]).
     */
    private val browser: suspend (ScanConfig) -> ExplorePage = Companion::explorePage,
    /**
     * Opens the API client with a browser session, or signed out on null ([PlaywrightApiTransport]).
     */
    private val transport: (Path?) -> ApiTransport = { PlaywrightApiTransport(it) },
    /**
     * Replays one recorded use case and settles it on what actually happened;
     * null when no test can be built from it. The default drives the browser
     * ([WebRun.replay]).
     */
    private val replay: (suspend (ScanConfig, UseCaseCoverage) -> ReplayOutcome?)? = Companion::replayed,
    /**
     * Rounds of exploration after the planner.
     */
    private val rounds: Int = 3,
    private val sessionsPerRound: Int = 6,
    private val parallel: Int = 4,
    internal val tokens: () -> String = tokenReference(FieldValues),
    private val maxScreens: Int = 60,
    private val millis: Long = 45 * 60_000L,
    internal val now: () -> Long = currentTimeMillis,
) : TestPilotAgent<WebExploreInput, ScanCoverage> {
    override val name: String
        get() = "web-explore"

    private val pool = CharterPool(parallel)

    override suspend fun run(input: WebExploreInput): ScanCoverage {
        // walk always ends on a ScanEnded with the ledger coverage unless it throws, so this is set by the time
        // it is returned.
        val coverage = Ref.ObjectRef<ScanCoverage?>()
        walk(input.config).collect(coverageCollector(coverage, input))
        return coverage.element!!
    }

    /**
     * The product map: the home screen first, the other screens once per path,
     * the endpoints, and the product documents the source has.
     */
    private suspend fun productMap(
        config: ScanConfig,
        screens: List<ScannedScreen>,
        endpoints: List<ApiEndpoint>,
    ): ProductMap {
        val home = config.start.firstOrNull() ?: "/"
        val first = screens.firstOrNull { it.path == home } ?: screens.firstOrNull()
        // Compared by identity, so other screens on the home path stay, keeping the first per
        // path.
        val rest = screens.filter { it !== first }.distinctBy { it.path }
        // A document that fails to read or reads null is left out.
        val documents = DOCUMENTS.filter { runCatching { source.read(it) }.getOrNull() != null }
        fun shown(screen: ScannedScreen) =
            ProductMap.Screen(screen.path, screen.title, screen.heading, screen.actions)
        return ProductMap(first?.let(::shown), rest.map(::shown), endpoints, documents)
    }

    /**
     * The run as a flow of events.
     */
    fun walk(config: ScanConfig): Flow<ScanEvent> {
        // These checks run when walk is called, before the flow exists, so a non-loopback origin
        // or API fails without starting anything.
        Origins.requireLoopback(config.origin)
        config.api?.let { Origins.requireLoopback(it) }
        val thinking = models.configured()
        // Housekeeping runs the light model when one is set.
        val light = models.settings.lightModel
        // If no model matches the light setting, housekeeping falls back to the full models.
        val housekeeping = light?.let { models.choosing(ModelChoice(it, "low")) ?: models } ?: models
        val events = channelFlow {
            val pages = source.pages()
            val screens = mutableListOf<ScannedScreen>()
            val kept = mutableListOf<ResumedScreen>()
            val links = mutableListOf<ScreenLink>()
            val told = Mutex()
            // Every event of the floor and the sessions is recorded for the checkpoint, then sent on.
            val handler = ScanEventHandler(told, kept, this@WebExploreAgent, pages, screens, links, this)
            // A resumed run starts from its saved state instead of scanning the floor again.
            val resumed = config.resumeFrom?.let { ResumeStore.read(it) }
            // Only exceptions count as failures here; after two, the API list is empty and a
            // finding records it.
            val apis = twice("Reading the API", CoverageLedger(pages, emptyList()), { false }) { endpoints() }.orEmpty()
            val ledger = CoverageLedger(pages, apis)
            // The coverage is sent as it changes, until the final one.
            val counting = launch { countCoverage(ledger) }
            val limited = Ref.BooleanRef()
            val seen = LinkedHashMap<String, String>()
            if (resumed == null) {
                floor?.invoke(config)?.collect(EventRouter(limited, ledger, seen, pages) { handler(it) })
            } else {
                ledger.restore(resumed.coverage, resumed.questions)
                kept += resumed.screens
                links += resumed.links
                limited.element = resumed.limited
            }
            val map = productMap(config, screens, apis)
            val outlines = ScreenOutlines(source)
            // The engineer reads the API signed in with the scan's session and signed out without it; the
            // reader closes with the walk.
            val api = config.api?.let { ApiReader(it, { transport(config.session) }, { transport(null) }) }
            api?.let { reader -> invokeOnClose { reader.close() } }
            val engineer = EngineerAgent(
                thinking, housekeeping, config, pages, apis, ledger, AppSourceReader(source), { handler(it) },
                CodeFacts(source), outlines, api, contract, search, serverOutput, now,
            )
            val judge = AskWithJudge(Mutex(), this@WebExploreAgent, ledger, engineer)
            val personasDone = Ref.BooleanRef().apply { element = resumed?.personasDone == true }
            if (resumed == null) {
                twice("Drafting the use cases", ledger, { it.reason in FAILURES }, DraftUseCasesRun(engineer, map))
                twice("Deriving the personas", ledger, { it.reason in FAILURES }, DerivePersonasRun(engineer))
                personasDone.element = true
            }
            val atlas = ScreenAtlas(maxScreens, seen)
            val started = now() - (resumed?.spentMillis ?: 0L)
            val sessions = AtomicInteger(resumed?.sessions ?: 0)
            val running = ConcurrentHashMap<String, ResumedSession>()
            val agents = ConcurrentHashMap<String, ExplorerAgent>()
            val failedOnce = ConcurrentHashMap.newKeySet<Charter>()
            val finished = CopyOnWriteArrayList(resumed?.finished.orEmpty())
            val again = resumed?.running.orEmpty().associateBy { it.charter }
            val round = Ref.IntRef().apply { element = resumed?.round ?: 1 }
            // The person's use cases are listed as found by the person, under their charters' ids, for the walk and the review.
            config.charters.forEach { ledger.person(UseCaseCoverage(it.id, it.title, "person", it.persona, start = it.start, asked = it.notes)) }
            // The person's charters are walked alone; otherwise the first round takes the plan's charters.
            val current = Ref.ObjectRef<List<Charter>>().apply {
                element = resumed?.takeIf { config.charters.isEmpty() }?.let { it.queued + it.running.map { r -> r.charter } }
                    ?: config.charters.map { Charter(it.title, Charter.PERSON, start = it.start, persona = it.persona, useCase = it.notes) }
                        .ifEmpty { Charters.first(ledger.coverage, screens.map { it.path }) }
            }
            val saving = Mutex()
            while (round.element <= rounds && current.element.isNotEmpty()) {
                pool.run(
                    current.element.filter { it !in finished }.take(sessionsPerRound),
                    out = { now() - started > millis },
                    failed = { it.second.reason in FAILURES },
                ) { charter ->
                    walkCharter(
                        charter, again, sessions, thinking, housekeeping, config, pages, ledger, { handler(it) },
                        { judge(it) }, outlines, atlas, running, agents, failedOnce, finished, saving, current, told,
                        round, personasDone, started, limited, this, kept, links,
                    )
                }
                // The review confirms what the round walked and proposes the next round's charters.
                twice("The review", ledger, { it.reason in FAILURES }, ReviewRun(engineer, config.charters.isNotEmpty(), config))
                round.element++
                current.element = if (config.charters.isNotEmpty()) emptyList() else Charters.next(ledger.coverage)
            }
            // Each walked use case is replayed from its recorded steps and settled on what the replay
            // showed; a replay that throws leaves it unsettled with a finding, and the scan goes on.
            replay?.let { replaying ->
                ledger.coverage.useCases.filter { it.state == "walked" && it.steps.isNotEmpty() }.forEach { use ->
                    val outcome = try {
                        replaying(config, use)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        ledger.finding(ScanFinding("explorer", "Replaying ${use.id} failed: ${why(e)}. The scan went on without it.", kind = FAILED))
                        null
                    }
                    // Null: no test could be built from the steps, so nothing is settled.
                    if (outcome != null) ledger.update(use.id) { it.copy(replayed = outcome.passed, replay = outcome.pictures) }
                }
            }
            counting.cancelAndJoin()
            // Settling comes before the final coverage is sent, so blocked and not-in-ui states
            // are in it.
            settle(ledger)
            val coverage = ledger.snapshot(null, limited.element)
            send(coverage)
            send(ScanEnded(screens.size, links.size, limited.element, coverage))
        }
        return renumbered(events, config.folder)
    }

    /**
     * Runs one explorer session on its own browser page and reports its start
     * and end. A session that fails ends as "failed" with the first line of why.
     */
    internal suspend fun session(
        id: String,
        charter: Charter,
        token: String,
        resuming: String?,
        thinking: AiModels,
        housekeeping: AiModels,
        config: ScanConfig,
        pages: List<AppPage>,
        ledger: CoverageLedger,
        emit: suspend (ScanEvent) -> Unit,
        ask: suspend (String) -> String,
        outlines: ScreenOutlines,
        atlas: ScreenAtlas,
        running: MutableMap<String, ResumedSession>,
        agents: MutableMap<String, ExplorerAgent>,
    ): SessionEnd {
        // Not resuming records "Nothing done yet." as the progress so far.
        running[id] = ResumedSession(id, charter, token, resuming ?: "Nothing done yet.")
        emit(
            AgentActivity(
                "explorer", "session-start",
                "${if (resuming != null) "resumed " else ""}${charter.kind} charter: ${charter.title}",
                null, now(), id, charter.title,
            ),
        )
        val end = try {
            // The browser opens inside the try, so a page that fails to open ends the session as
            // failed.
            val page = browser(config)
            try {
                val personas = ledger.coverage.personas.joinToString("\n") { persona ->
                    "- ${persona.name}${persona.role?.let { " ($it)" }.orEmpty()}: ${persona.goals.joinToString("; ")}${
                        persona.blocked?.let { " — blocked: $it" }.orEmpty()
                    }"
                }
                val agent = ExplorerAgent(
                    thinking, housekeeping, page, config, pages, ledger, emit,
                    { question -> askInSession(question, ask, id, charter) },
                    token, outlines, ExplorerAgent.SESSION, atlas, now, id,
                )
                agents[id] = agent
                agent.run(ExplorerSession(charter, personas, resuming))
            } finally {
                // NonCancellable lets the page close even when the session is being cancelled.
                withContext(NonCancellable) { closePage(page) }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SessionEnd(FAILED, why(e), 0, 0)
        }
        running.remove(id)
        agents.remove(id)
        emit(
            AgentActivity(
                "explorer", "session-end", end.reason + end.summary?.let { ": $it" }.orEmpty(),
                null, now(), id, charter.title,
            ),
        )
        return end
    }

    /**
     * Runs [block] up to twice; a result that [failed] rejects, or an
     * exception, counts as a failed try. After two, records a finding and
     * returns null.
     */
    internal suspend fun <T> twice(
        what: String,
        ledger: CoverageLedger,
        failed: (T) -> Boolean,
        block: suspend () -> T,
    ): T? {
        var why = "no answer"
        repeat(2) {
            val result: T? = try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Inside repeat, the local var shadows the method, so this.why reaches the method
                // that formats the exception.
                why = this.why(e)
                null
            }
            // A return inside repeat leaves twice at once with the first accepted result, so a
            // second try runs only after a failure.
            if (result != null && !failed(result)) return result
            if (result != null) {
                // A rejected SessionEnd is described by its summary, else its reason; any other
                // value by the first line of its text. A null result without an exception keeps
                // the previous reason, "no answer" at first.
                why = (result as? SessionEnd)?.let { it.summary ?: it.reason }
                    ?: result.toString().lineSequence().first()
            }
        }
        ledger.finding(
            ScanFinding("engineer", "$what failed twice: $why. The scan went on without it.", kind = FAILED),
        )
        return null
    }

    /** The first non-blank line of the message, else the exception's class name. */
    private fun why(e: Exception): String =
        e.message?.lineSequence()?.firstOrNull { it.isNotBlank() } ?: e::class.simpleName.orEmpty()

    /** A path's screen key: its page template, keeping any fragment; other keys stay as given. */
    internal fun key(path: String, pages: List<AppPage>): String =
        if (!path.startsWith("/")) {
            path
        } else {
            // For example, "/items/42#edit" becomes the template of "/items/42" plus "#edit". A
            // bare "#" adds nothing.
            ScreenKeys.template(path.substringBefore('#'), pages) +
                path.substringAfter('#', "").takeIf { it.isNotEmpty() }?.let { "#$it" }.orEmpty()
        }

    /**
     * Settles the untried use cases: blocked when their persona is blocked,
     * not in the UI when the engineer found them only through API calls.
     */
    private fun settle(ledger: CoverageLedger) {
        // Names are lowercased with the root locale so persona matching ignores case in any
        // default locale; on duplicate names the last one wins.
        val blocked = ledger.coverage.personas
            .filter { it.blocked != null }
            .associate { it.name.lowercase(Locale.ROOT) to it.blocked!! }
        ledger.coverage.useCases.filter { it.state == "not-tried" }.forEach { use ->
            val why = use.persona?.lowercase(Locale.ROOT)?.let(blocked::get)
            if (why != null) {
                // Blocked takes precedence, so a blocked use case is never also marked not-in-ui.
                ledger.update(use.id) { it.copy(state = "blocked", note = why) }
                return@forEach
            }
            // An engineer use case with no start and an empty trace also counts as not-in-ui,
            // since all() is true on an empty list.
            if (use.foundBy == "engineer" && use.start == null && use.trace.all { API.containsMatchIn(it) }) {
                ledger.update(use.id) {
                    it.copy(state = "not-in-ui", note = "only the API offers it: no screen starts it")
                }
            }
        }
    }

    /** Passes [events] on, each screen's picture moved to `screen-NNN.jpg` in [folder] in the order found. */
    private fun renumbered(events: Flow<ScanEvent>, folder: Path): Flow<ScanEvent> = flow {
        events.collect(ScreenshotCollector(folder, Ref.IntRef(), this, Ref.IntRef()))
    }

    companion object {
        const val COUNTING_MS = 1000L
        private const val FAILED = "failed"
        private const val MODEL = "model"
        internal val FAILURES = setOf(FAILED, MODEL)

        /** Product documents the product map lists when the source has them. */
        private val DOCUMENTS = listOf(
            "README.md", "readme.md", "README", "docs/README.md", "PRD.md", "docs/PRD.md", "docs/product.md",
        )

        /** A trace line that calls the API, such as `GET /items`. */
        private val API = Regex("""\b(GET|POST|PUT|PATCH|DELETE|HEAD)\s+/""")

        internal suspend fun explorePage(config: ScanConfig): ExplorePage =
            WebDriver.open(
                config.origin, "/", config.folder.resolve("steps"), config.session,
                account = config.account, readOnly = true,
            )

        internal suspend fun replayed(config: ScanConfig, use: UseCaseCoverage): ReplayOutcome? {
            // No request built from the use case means no test, hence null.
            val test = ExploredTests.request(use, config.origin) ?: return null
            // This folder is relative to the run folder, and the replay's pictures are stored
            // under it.
            val folder = "use-cases/${ExplorerAgent.folder(use.id)}/replay"
            val driver = WebDriver.open(
                config.origin, "/", config.folder.resolve(folder), config.session,
                account = config.account, readOnly = !config.mayCreate,
            )
            try {
                val result = WebRun.replay(driver, test, "replay-${use.id}")
                // Keeps only the file name, so "/tmp/run/shot-3.png" becomes "$folder/shot-3.png",
                // relative to the run folder.
                val pictures = result.steps.map { step ->
                    step.screenshot?.substringAfterLast('/')?.let { "$folder/$it" }
                }
                // One picture slot per recorded step, empty where the replay stopped short
                val missing = (test.web.size - pictures.size).coerceAtLeast(0)
                // With 5 recorded steps and a replay that stopped after 3, this gives 3 pictures
                // and 2 nulls; extra replayed steps are kept as they are.
                return ReplayOutcome(result.state == "passed", pictures + List<String?>(missing) { null })
            } finally {
                withContext(NonCancellable) { closeDriver(driver) }
            }
        }
    }
}
