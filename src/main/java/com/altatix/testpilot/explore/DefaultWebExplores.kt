package com.altatix.testpilot.explore

import com.altatix.automator.scan.PersonCharter
import com.altatix.automator.scan.ScanConfig
import com.altatix.automator.scan.ScanCoverage
import com.altatix.automator.scan.ScanPaths
import com.altatix.automator.scan.ScannedScreen
import com.altatix.automator.scan.ScreenFound
import com.altatix.automator.web.SignInException
import com.altatix.client.request.TestCaseRequest
import com.altatix.client.request.TestGenerateRequest
import com.altatix.client.request.TestUseCaseConfirmRequest
import com.altatix.client.request.TestWebStep
import com.altatix.client.response.TestCaseResponse
import com.altatix.client.response.TestGenerateResponse
import com.altatix.client.response.TestProjectResponse
import com.altatix.client.response.TestScanResponse
import com.altatix.client.response.TestScreenAction
import com.altatix.client.response.TestScreenCall
import com.altatix.client.response.TestScreenLinkResponse
import com.altatix.client.response.TestScreenResponse
import com.altatix.client.response.TestSetupResponse
import com.altatix.client.response.TestUseCaseCoverage
import com.altatix.client.response.TestUseCaseSighting
import com.altatix.notification.FailureReason
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import com.altatix.testpilot.AppStarter
import com.altatix.testpilot.TestAccess
import com.altatix.testpilot.TestCases
import com.altatix.testpilot.TestPilotException
import com.altatix.testpilot.agent.TestPilotAgents
import com.altatix.testpilot.agent.webexplore.ExploredTests
import com.altatix.testpilot.facts.CodeFacts
import com.altatix.testpilot.facts.FactSheet
import com.altatix.testpilot.facts.FileFacts
import com.altatix.testpilot.knowledge.AppKnowledge
import com.altatix.testpilot.knowledge.KnowledgeStore
import com.altatix.testpilot.plan.PlanBrief
import com.altatix.testpilot.plan.PlanSources
import com.altatix.testpilot.plan.PlannedTest
import com.altatix.testpilot.project.ProjectFolders
import com.altatix.testpilot.project.Projects
import com.altatix.testpilot.project.within
import com.altatix.testpilot.scenario.ApiContract
import com.altatix.testpilot.scenario.ApiEndpoint
import com.altatix.testpilot.scenario.AppPage
import com.altatix.testpilot.scenario.AppSource
import com.altatix.testpilot.scenario.RouteMatch
import com.altatix.testpilot.scenario.SourceExcerpt
import com.altatix.testpilot.setup.DefaultProjectSetup
import com.altatix.testpilot.setup.ProjectSetup
import com.altatix.testpilot.store.TestPilotStore
import com.altatix.testpilot.usecase.ExploreListener
import com.altatix.testpilot.usecase.FoundUseCase
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * Explores a project's web app (the plain scan while no web explorer is set, the web explore agent when one is),
 * keeps each explore with its screens, pictures, links and coverage, and plans tests from what an explore found.
 */
class DefaultWebExplores(
    private val store: TestPilotStore,
    private val folders: ProjectFolders,
    private val projects: Projects,
    private val setup: ProjectSetup,
    private val starter: AppStarter = AppStarter.NONE,
    private val source: AppSource? = null,
    private val notifier: Notifier = Notifier.NONE,
    private val agents: TestPilotAgents = TestPilotAgents.NONE,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val maxScreens: Int = 40,
    private val signIn: suspend (TestAccess) -> Unit = DefaultProjectSetup.Companion::openSignedIn,
    /** Turns the finished screens into test cases, given as requests. */
    private val explored: suspend (project: String, requests: List<TestCaseRequest>) -> List<String> = { _, _ -> emptyList() },
    /** Runs the written cases of a project live. */
    internal val prove: suspend (project: String) -> Unit = {},
    private val listener: () -> ExploreListener = { ExploreListener.NONE },
) : WebExplores {
    /** Holds the agent calls that pursue the explores. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** The scans as the agent finds them. */
    internal val live = MutableStateFlow<Map<String, TestScanResponse>>(emptyMap())

    /** Every run's id and its job, so one run can be told to stop without touching another. */
    internal val jobs = ConcurrentHashMap<String, Job>()

    /**
     * The project code, read straight from the repo to prime each scan, or null when the repo
     * reader is unwired. One reader is shared by every run.
     */
    private val facts = source?.let { CodeFacts(it) }

    // Volatile so a change made on one thread is seen by the others without a lock.
    @Volatile
    private var closing = false

    override suspend fun start(project: String, target: String?): TestScanResponse {
        val found = projects.get(project)
        idle(project)
        // The web app that was said in Set up, plus the runner Set up kept.
        val said = setup.setup(project)
        // A given id picks the target it names, and says so when that id is not a target of this set
        // up. When nothing names one, it takes the first web target it finds.
        val chosen = if (target != null) {
            said.targets.firstOrNull { it.id == target }
                ?: throw TestPilotException(404, "Set up has no target $target.")
        } else {
            // This is null when Set up has no web target; the scan then has no target id and its
            // origin comes from the project's web address.
            said.targets.firstOrNull { it.kind == "web" }
        }
        // An API target is explored from the API page instead.
        if (chosen?.kind == "api") {
            throw TestPilotException(
                409,
                "${chosen.name} is an API: explore it from the API page.",
            )
        }

        // The target's origin wins over the project's web address, and a 409 is thrown only when
        // neither exists.
        val origin = chosen?.origin
            ?: said.web
            ?: throw TestPilotException(409, "Say where the web app answers first, in Set up.")
        val scan = TestScanResponse(
            id = UUID.randomUUID().toString(),
            project = project,
            target = chosen?.id,
            origin = origin,
            state = "starting",
            startedAt = now(),
            summary = "Checking $origin",
        )
        // The target's own runner is used, and the project's runner is what it falls to when the
        // target gave none.
        val runner = chosen?.runner ?: said.runner
        // The copy hands begin the chosen origin and runner in place of the project's own, so the
        // rest of the run sees only what this target resolved to.
        return begin(found, scan, said.copy(web = origin, runner = runner))
    }

    override suspend fun resume(project: String): TestScanResponse {
        val found = projects.get(project)
        idle(project)
        // Only a run that stopped or failed can be picked up, and its explore folder is handed on.
        val last = last(project)?.takeIf { it.state == "stopped" || it.state == "failed" }
            ?: throw TestPilotException(
                409,
                "There is no stopped explore to resume: explore the app.",
            )
        // The new scan gets a fresh id, while its folder is still found by the stopped run's id,
        // so the two ids differ on a resumed run.
        val scan = TestScanResponse(
            id = UUID.randomUUID().toString(),
            project = project,
            target = last.target,
            origin = last.origin,
            state = "starting",
            startedAt = now(),
            summary = "Resuming the explore of ${last.origin}",
        )
        return begin(found, scan, setup.setup(project), folders.explore(project, last.id))
    }

    override suspend fun confirm(project: String, request: TestUseCaseConfirmRequest): TestScanResponse {
        val owner = projects.get(project)
        // A second confirm must not open a second run against the same app.
        idle(project)
        // Blank titles are dropped; if none remain the request fails with 400.
        val asked = request.useCases.filter { it.title.isNotBlank() }
        if (asked.isEmpty()) throw TestPilotException(400, "Say which use cases to confirm.")
        val previous = last(project)
        if (previous == null || previous.state != "done") {
            throw TestPilotException(409, "Explore the app first: the use cases are confirmed from what an explore found.")
        }

        // Each chosen use case becomes one PersonCharter, with its notes.
        val charters = asked.mapIndexed { index, use ->
            PersonCharter(
                id = use.id.ifBlank { "person-${now()}-$index" },
                title = use.title.trim(),
                persona = use.persona?.trim()?.takeIf { it.isNotEmpty() },
                notes = use.notes?.trim()?.takeIf { it.isNotEmpty() },
                start = use.start?.trim()?.takeIf { it.isNotEmpty() },
            )
        }
        // The new scan gets a fresh id but keeps the earlier explore's target and origin; three
        // charters read "Confirming 3 use cases".
        val scan = TestScanResponse(
            id = UUID.randomUUID().toString(),
            project = project,
            target = previous.target,
            origin = previous.origin,
            state = "starting",
            startedAt = now(),
            message = "Confirming ${charters.size} use ${if (charters.size == 1) "case" else "cases"} in the app",
        )
        // Setup runs before anything is published, so a setup failure leaves no entry and launches
        // no walk.
        val kept = setup.setup(project)
        // The walk resumes from the folder of the explore that found these use cases.
        return begin(owner, scan, kept, folders.explore(project, previous.id), charters)
    }

    private fun begin(
        owner: TestProjectResponse,
        scan: TestScanResponse,
        setup: TestSetupResponse,
        resumeFrom: Path? = null,
        charters: List<PersonCharter> = emptyList(),
    ): TestScanResponse {
        // The scan is published as "starting" before its walk is launched, so readers never see a
        // running walk without its entry.
        live.update { it + (owner.id to scan) }
        // This replaces any earlier job for the project; idle() checks this entry to refuse a
        // second run.
        jobs[owner.id] = scope.launch { walk(owner, scan, setup, resumeFrom, charters) }
        return scan
    }

    private suspend fun idle(project: String) {
        // Wait for the project's previous explore to settle before checking for a running one.
        settled(project)
        val job = jobs[project]
        // A missing, finished or cancelled job does not block a new run.
        if (job?.isActive == true) {
            throw TestPilotException(409, "An explore or a plan of this project is already going on.")
        }
    }

    /**
     * Runs one explore: starts the app, signs in when needed, walks it in the browser and plans the
     * use cases, then records on the scan how the walk ended.
     */
    private suspend fun walk(
        owner: TestProjectResponse,
        first: TestScanResponse,
        kept: TestSetupResponse,
        resumeFrom: Path?,
        charters: List<PersonCharter>,
    ) {
        val project = owner.id
        // Stays the identity on success, so the finally block saves the scan as it stands; the
        // catch blocks swap in a failed stamp.
        var closed: (TestScanResponse) -> TestScanResponse? = { s -> s }
        var end: ScanCoverage? = null
        try {
            val work = notifier.begin(Work(NOTIFICATION, "Explore of ${first.origin}", owner.root))
            try {
                val host = starter.ready(owner.root, first.origin, kept.runner)
                // Browser sign-in runs only when the access has no api set.
                val sign = setup.access(project, first.origin)?.takeIf { it.api == null }
                if (sign != null) {
                    walkChange(this, project, first) { s -> markSigningIn(sign, s.copy(state = "signingIn")) }
                    try {
                        signIn(sign)
                    } catch (e: SignInException) {
                        // A failed sign-in surfaces as a 409 with the sign-in message, or an empty
                        // one.
                        throw TestPilotException(409, e.message ?: "")
                    }
                }
                walkChange(this, project, first) { s -> markScanning(host, s).copy(startedBy = host) }
                val pages = pages(owner)
                val hints = pages.mapNotNull { RouteMatch.address(it.path) }.map(ScanPaths::normal).distinct()
                val config = ScanConfig(
                    origin = first.origin,
                    folder = folders.explore(project, first.id),
                    start = listOf("/"),
                    hints = hints,
                    maxScreens = maxScreens,
                    session = sign?.session?.takeIf(Files::exists),
                    account = sign?.account,
                    api = kept.api,
                    root = owner.root,
                    resumeFrom = resumeFrom,
                    charters = charters,
                )
                val events = try {
                    agents.walk(owner, config)
                } catch (e: IllegalArgumentException) {
                    // Only a rejection raised while starting the walk becomes a 422; errors thrown
                    // while collecting pass through unchanged.
                    throw TestPilotException(422, e.message ?: "")
                }
                // Each ScanEnded event overwrites the last, so the final one decides the use cases.
                val ended = Ref.ObjectRef<ScanCoverage?>()
                val screens = mutableListOf<ScannedScreen>()
                events.onEach { if (it is ScreenFound) screens += it.screen }.collect(WalkCollector(ended, this, project, first, pages))
                end = ended.element
                // The scan's findings and screens are kept as the app's knowledge, beside the explore, for the use-case chat.
                end?.let { KnowledgeStore(folders.explores(project)).write(AppKnowledge.of(first.id, owner.root, first.origin, now(), it, screens, emptyList())) }
                walkChange(this, project, first) { markDone(this, it) }
                work.done("${live.value.getValue(project).screens.size} screens found")
            } catch (e: CancellationException) {
                work.cancelled()
                throw e
            } catch (e: InterruptedException) {
                // A blocking wait reports the cancellation as an interrupt.
                work.cancelled()
                throw e
            } catch (t: Throwable) {
                work.failed(FailureReason.of(t))
                throw t
            }
            val ending = live.value[project]
            // Planning is skipped when a newer scan has replaced this one or the state is no
            // longer done.
            if (ending != null && ending.id == first.id && ending.state == "done") {
                // Use cases the walk already found are kept; otherwise they are planned from the scan.
                val used = end?.useCases ?: emptyList()
                if (used.isNotEmpty()) {
                    walkChange(this, project, first) { markUseCasesFound(used, it) }
                    keepExplored(project, ending.coverage?.useCases.orEmpty(), first.origin, kept)
                } else {
                    plan(owner, ending, kept, { edit -> walkChange(this, project, first, edit) })
                }
            }
        } catch (e: CancellationException) {
            // The same cancellation reads differently when the host is shutting down than when the
            // user stopped the walk.
            val why = if (closing) {
                "Interrupted: the app was closed. Resume it to carry on from where it was."
            } else {
                "Stopped"
            }
            closed = { s -> markStopped(this, why, s) }
        } catch (e: Exception) {
            // Errors that are not Exceptions skip this, leaving the scan saved with its current
            // state.
            closed = { s -> markFailed(this, e, s) }
        } finally {
            // Record how the walk ended even when it was cancelled, and only on the scan this walk started.
            withContext(NonCancellable) {
                live.value[project]?.takeIf { it.id == first.id }?.let(closed)?.let { ended ->
                    // A failed save still leaves the outcome in the store.
                    runCatching { keep(ended, true) }
                    walkChange(this@DefaultWebExplores, project, first) { ended }
                }
            }
            // The job entry is dropped only after the outcome is recorded.
            jobs.remove(project)
        }
    }

    /** The pages of the source within the project's path; empty when there are none or the lookup fails. */
    private suspend fun pages(owner: TestProjectResponse): List<AppPage> =
        runCatching { source?.within(owner.path)?.pages().orEmpty() }
            .getOrDefault(emptyList())

    /** Store a finished scan, prune old ones, and tell the listener about the outcome. */
    internal suspend fun keep(scan: TestScanResponse, told: Boolean) {
        // If the listener throws, nothing counts as pinned, so storing and pruning still go ahead.
        val pinned = runCatching { listener().pinned(scan.project) }.getOrNull().orEmpty()
        val forgotten = io {
            // putScan returns the scans it dropped beyond KEEP_SCANS. Each one's explore folder
            // is deleted, and a failed delete is ignored. The same list is reported as forgotten.
            store.putScan(scan, keep = KEEP_SCANS, pinned = pinned).onEach { old ->
                folders.explore(scan.project, old).toFile().deleteRecursively()
            }
        }
        // The scan is stored and pruned even when told is false; only the listener notice is
        // skipped.
        if (!told) return
        // The listener is fetched again here rather than reusing the one asked about pins.
        listener().ended(scan.project, scan.id, found(scan), forgotten)
    }

    /** The use cases a scan found, each with its sighting in this scan. */
    private fun found(scan: TestScanResponse): List<FoundUseCase> =
        (scan.coverage?.useCases ?: emptyList()).map { use ->
            FoundUseCase(
                key = use.key.ifEmpty { use.id },
                formerKeys = use.formerKeys,
                title = use.title,
                foundBy = use.foundBy,
                persona = use.persona,
                start = use.start,
                asked = use.asked,
                expected = use.expected,
                sighting = TestUseCaseSighting(
                    explore = scan.id,
                    kind = "web",
                    id = use.id,
                    at = scan.startedAt,
                    title = use.title,
                    state = use.state,
                    verdict = use.verdict,
                    covered = use.covered
                )
            )
        }

    /**
     * Runs the test planning for a scanned project: gathers the reachable pages and the
     * existing cases, asks the planner for answers, stores the planned tests and reports
     * progress through the notifier.
     */
    suspend fun plan(
        owner: TestProjectResponse,
        scan: TestScanResponse,
        kept: TestSetupResponse,
        change: ((TestScanResponse) -> TestScanResponse) -> Unit,
        useCases: List<String> = emptyList(),
        useCaseIds: Map<String, String> = emptyMap()
    ) {
        // Without a planner the scan is left unchanged.
        val planner = agents.planner() ?: return
        // Only screens that answered without an HTTP error are planned.
        val pages = scan.screens.filter { it.status < 400 }
        // With no usable screens and no use cases, the scan is updated and no notifier work is
        // started.
        if (pages.isEmpty() && useCases.isEmpty()) {
            change(::markNothingToPlan)
            return
        }
        change(::markPlanning)
        try {
            val work = Work(
                "test-plan",
                "Test plan",
                owner.root,
            )
            val running = notifier.begin(work)
            val planned = try {
                val existing = io { store.cases(owner.id) }
                    .filterNot { TestCases.planned(it.definition) }
                    .map { it.definition.title }
                val brief = brief(owner, scan.origin, pages, scan.links, kept).copy(
                    existing = existing,
                    useCases = useCases
                )
                val answer = planner.run(brief)
                val planned = io {
                    keepPlan(
                        owner.id,
                        answer.tests,
                        kept,
                        brief.copy(sources = brief.sources + answer.sources),
                        useCaseIds
                    )
                }
                // For example, "5 tests planned from 3 screens".
                running.done("$planned tests planned from ${pages.size} screens")
                planned
            } catch (cause: CancellationException) {
                running.cancelled()
                throw cause
            } catch (cause: InterruptedException) {
                running.cancelled()
                throw cause
            } catch (cause: Throwable) {
                running.failed(FailureReason.of(cause))
                throw cause
            }
            change { markPlanned(planned, it) }
        } catch (cause: CancellationException) {
            change(::markPlanningStopped)
            throw cause
        } catch (cause: Exception) {
            change { markPlanningFailed(cause, it) }
        }
    }

    /** Build the enriched [PlanBrief] a plan generator needs, from the discovered pages/links. */
    private suspend fun brief(
        owner: TestProjectResponse,
        origin: String,
        pages: List<TestScreenResponse>,
        links: List<TestScreenLinkResponse>,
        kept: TestSetupResponse,
    ): PlanBrief {
        val scoped = source?.within(owner.path)
        // Endpoint discovery failures are swallowed, so the brief is still built from an empty
        // endpoint list.
        val found = runCatching { scoped?.endpoints() ?: emptyList() }.getOrDefault(emptyList())
        // A failed contract lookup counts as no contract, and the discovered endpoints are used as
        // they are.
        val contract = runCatching { setup.contract(owner.id) }.getOrNull()
        val endpoints = contract?.with(found) ?: found
        val sources = PlanSources.files(pages, endpoints)
        val excerpted = scoped?.let {
            PlanSources.excerpts(sources, it::read)
        } ?: emptyList()
        val seeded = kept.context.mapNotNull {
            // Context files are read from the unscoped source, so they may lie outside the project
            // path; unreadable files are dropped.
            val text = source?.read(it) ?: return@mapNotNull null
            SourceExcerpt(file = it, from = 1, to = text.lines().size, text = text)
        }
        // fall back to the endpoint files when no source files were picked for the pages
        val files = sources.keys.ifEmpty {
            // This is capped at 12 distinct files, to bound the fact lookup.
            endpoints.map { it.file }.distinct().take(FACT_FILES)
        }
        val fileFacts: List<FileFacts> = facts?.around(files) ?: emptyList()
        // expose the declared contract's per-operation semantics to the planner
        val semantics = contract?.let { c ->
            endpoints.mapNotNull { e -> c.of(e)?.let { "${e.method.uppercase()} ${e.path}" to it } }.toMap()
        } ?: emptyMap()
        return PlanBrief(
            web = origin,
            api = kept.api,
            screens = pages,
            links = links,
            endpoints = endpoints,
            code = excerpted,
            documents = seeded,
            facts = FactSheet(fileFacts.flatMap { it.facts }),
            sources = fileFacts.associate { it.file to it.hash },
            documentedBy = contract?.source,
            operations = semantics,
            root = owner.root,
        )
    }

    private fun definition(
        test: PlannedTest,
        setup: TestSetupResponse,
        brief: PlanBrief,
    ): TestCaseRequest {
        // Source files referenced by the test's basis and by the code of its screens.
        val codes =
            (
                test.basis.mapNotNull { it.fact?.file } +
                    brief.screens
                        .filter { it.path in test.screens }
                        .mapNotNull { it.code?.substringBeforeLast(':') }
            ).distinct()
        // Files with no entry in brief.sources are dropped.
        val sources = codes.mapNotNull { code -> brief.sources[code]?.let { code to it } }.toMap()
        return TestCaseRequest(
            title = test.title,
            notes = test.notes.takeIf { it.isNotBlank() },
            kind = test.kind,
            group = test.group,
            priority = test.priority,
            category = test.category,
            intents = test.steps,
            screens = test.screens,
            basis = test.basis,
            sources = sources,
            origin = if (test.kind == "api") setup.api ?: setup.web ?: "" else setup.web ?: setup.api ?: "",
            runner = setup.runner,
        )
    }

    private fun keepPlan(
        project: String,
        tests: List<PlannedTest>,
        setup: TestSetupResponse,
        brief: PlanBrief,
        useCaseIds: Map<String, String> = emptyMap(),
    ): Int {
        // Removes every earlier planned case first, so a rerun replaces the plan instead of
        // duplicating it; cases that TestCases.planned rejects are kept.
        store.cases(project).filter { TestCases.planned(it.definition) }.forEach { store.deleteCase(it.id) }
        val at = now()
        tests.forEachIndexed { index, test ->
            val definition =
                definition(test, setup, brief).copy(
                    useCase = useCaseIds[test.group.trim().lowercase()],
                )
            // Each case gets the shared start time plus its index (start 1000 gives 1000, 1001,
            // 1002), so ordering by time keeps the plan order.
            store.putCase(
                TestCaseResponse(
                    id = UUID.randomUUID().toString(),
                    project = project,
                    definition = definition,
                    createdAt = at + index,
                    updatedAt = at + index,
                ),
            )
        }
        return tests.size
    }

    // Plans new tests for a project from its scanned pages, its saved cases and the user's request.
    override suspend fun generate(project: String, request: TestGenerateRequest): TestGenerateResponse {
        val owner = projects.get(project)
        val planner = agents.planner()
            ?: throw TestPilotException(503, "Generating tests needs a model: turn on AI in Settings.")
        val asked = request.messages.lastOrNull()
        // Only the last message counts. It must come from "person" and hold text, else 400.
        if (asked == null || asked.role != "person" || asked.text.isBlank()) {
            throw TestPilotException(400, "Say what tests you want.")
        }
        val kept = setup.setup(project)
        // The web origin wins, and api is used only when web is null.
        val origin = kept.web ?: kept.api
            ?: throw TestPilotException(409, "Say where the app answers first, in Set up.")
        // A scan not in the "done" state is ignored, so no pages or links go into the brief.
        val scan = last(project).takeIf { it?.state == "done" }
        // Pages that answered with an HTTP error status (400 or more) are left out, and the
        // response counts only the rest.
        val pages = scan?.screens.orEmpty().filter { it.status < 400 }
        val existing = io { store.cases(project) }.map { it.definition.title }
        val drafted = brief(owner, origin, pages, scan?.links.orEmpty(), kept)
        val withFiles = attach(drafted, request.files)
        val brief = withFiles.copy(
            conversation = request.messages,
            existing = existing,
            focus = request.group?.ifBlank { null },
        )
        val work = Work("test-generate", "Tests generated", owner.root)
        val running = notifier.begin(work)
        // Cancellation and interruption are reported as cancelled, not failed, and rethrown. Their
        // catches must come before the Throwable one, which would otherwise take them.
        val answer = try {
            planner.run(brief).also { running.done("${it.tests.size} tests proposed") }
        } catch (failure: CancellationException) {
            running.cancelled()
            throw failure
        } catch (failure: InterruptedException) {
            running.cancelled()
            throw failure
        } catch (failure: Throwable) {
            running.failed(FailureReason.of(failure))
            throw failure
        }
        val grounded = brief.copy(sources = brief.sources + answer.sources)
        val tests = answer.tests.map { test ->
            val focused = brief.focus?.let { test.copy(group = it) } ?: test
            definition(focused, kept, grounded).copy(useCase = request.useCase?.ifBlank { null })
        }
        val reply = answer.reply.ifBlank {
            if (tests.isEmpty()) {
                "No tests came of that. Say which flow, screen or rule to test."
            } else {
                "${tests.size} tests proposed."
            }
        }
        return TestGenerateResponse(reply = reply, tests = tests, screens = pages.size)
    }

    /**
     * Reads the files a tester names and folds them, with their facts, into
     * [brief]. Unreadable files and those past the first 30 are named; the rest
     * are shown as excerpts.
     */
    private suspend fun attach(brief: PlanBrief, files: List<String>): PlanBrief {
        // Names are trimmed and lose a leading "@". Blank names are dropped and duplicates
        // collapse, so " @a.kt" and "a.kt" are read once.
        val wanted = files.map { it.trim().removePrefix("@") }.filter { it.isNotEmpty() }.distinct()
        // With nothing to attach, the brief keeps its earlier shown and unread lists.
        if (wanted.isEmpty()) return brief
        // Only the first 30 files are read; a failed read counts as unreadable.
        val shownRaw = wanted.take(ATTACHED_FILES).map { it to runCatching { source?.read(it) }.getOrNull() }
        // The excerpt spans line 1 to the line count. For "a\nb" that is 1..2.
        val shown = shownRaw.mapNotNull { (file, content) ->
            content?.let { SourceExcerpt(file, 1, it.lines().size, it) }
        }
        // Null content marks a file as unreadable. Without a source, every file lands here.
        val unread = shownRaw.filter { it.second == null }.map {
            "${it.first} (not readable: not a file of this folder, or over the 400 KB a file may be)"
        } + wanted.drop(ATTACHED_FILES).map {
            "$it (more than 30 files were attached at once; it is shown when attached with fewer)"
        }
        // Facts come only from files that were actually read.
        val attachedFacts = facts?.around(shown.map { it.file }) ?: emptyList()
        // Facts are merged without duplicates. Shown and unread replace the brief's previous
        // lists.
        return brief.copy(
            facts = FactSheet((brief.facts.facts + attachedFacts.flatMap { it.facts }).distinct()),
            sources = brief.sources + attachedFacts.associate { it.file to it.hash },
            attached = shown,
            unread = unread,
        )
    }

    /** Builds the response for one scanned screen: where it lives, what acts on it, what it calls. */
    fun screen(index: Int, screen: ScannedScreen, origin: String, pages: List<AppPage>): TestScreenResponse =
        TestScreenResponse(
            index = index,
            path = screen.path,
            title = screen.title,
            heading = screen.heading,
            actions = screen.actions.map { a -> TestScreenAction(a.role, a.name, a.url?.let { ScanPaths.follow(origin, screen.path, it) }) },
            requests = screen.requests.map { r -> TestScreenCall(r.method, r.path, r.status) },
            depth = screen.depth,
            status = screen.status,
            code = RouteMatch.find(screen.path, pages)?.let { "${it.file}:${it.line}" },
            reachedBy = screen.reachedBy.map { a -> TestWebStep(a.action, a.role, a.name, a.value, testId = a.testId) },
        )

    /**
     * Keep the test cases an explore produced for the given use cases. Each
     * case names its use case by the coverage's key, or by the use case id
     * when there is no key. Cases the project already holds with the same
     * kind and title are left out; the rest are handed to [explored].
     */
    private suspend fun keepExplored(
        project: String,
        useCases: List<TestUseCaseCoverage>,
        origin: String,
        kept: TestSetupResponse,
    ) {
        val modelled = useCases.map { Coverages.engine(it) }
        val written = ExploredTests.of(modelled, origin, runner = kept.runner)
            .map { test ->
                val target = test.useCase?.let { useCase ->
                    useCases.firstOrNull { it.id == useCase }?.key?.ifEmpty { null } ?: useCase
                }
                // A case whose use case matches none given, or whose key is empty, keeps the raw
                // use case id.
                test.copy(useCase = target)
            }
        // Returning here skips the store read when the explore produced nothing.
        if (written.isEmpty()) return
        // Leave out cases the project already holds with the same kind and title.
        val taken = io { store.cases(project) }.map { it.definition.kind to it.definition.title }.toSet()
        // Only cases already in the store are dropped; two new cases sharing kind and title both
        // pass.
        val fresh = written.filterNot { (it.kind to it.title) in taken }
        // A failing hand-off counts as no ids, so nothing is launched and the explore is not
        // failed.
        val ids = runCatching { explored(project, fresh) }.getOrDefault(emptyList())
        // The kept cases are proved on scope after this returns; callers never wait for them.
        if (ids.isNotEmpty()) scope.launch {
            prove(project)
        }
    }

    /** Re-plan the project's tests from its last finished explore. */
    override suspend fun replan(project: String): TestScanResponse {
        val owner = projects.get(project)
        idle(project)
        // Only the latest explore counts; if it has not finished, an earlier finished one is not
        // used.
        val explored = last(project)?.takeIf { it.state == "done" }
            ?: throw TestPilotException(409, "Explore the app first: a plan is made from what an explore found.")
        // Checked before setup so no setup runs without a model.
        if (agents.planner() == null) {
            throw TestPilotException(503, "Planning tests needs a model: turn on AI in Settings.")
        }
        val kept = setup.setup(project)
        return planning(project, explored) { scan, change -> plan(owner, scan, kept, change) }
    }

    /**
     * The checks run in this order: an empty plan (409), then no planner (503), then no finished
     * explore (409). The returned scan is the planning copy, and planning goes on in the
     * background.
     */
    override suspend fun planUseCases(project: String, plan: UseCasePlan): TestScanResponse {
        val owner = projects.get(project)
        idle(project)
        if (plan.empty) {
            throw TestPilotException(409, "No use case is green-lit: tick at least one, or add your own.")
        }
        if (agents.planner() == null) {
            throw TestPilotException(503, "Planning tests needs a model: turn on AI in Settings.")
        }
        // the use cases come from the last finished explore
        val last = last(project)
        if (last == null || last.state != "done") {
            throw TestPilotException(409, "Explore the app first: its use cases come from an explore.")
        }
        val kept = setup.setup(project)
        // the re-plan uses every green-lit case
        val useCases = plan.walked.values.flatten()
        return planning(project, last) { scan, update ->
            // the planner works through the green-lit cases, reporting progress through update
            agents.planner() ?: return@planning
            plan(
                owner, scan, kept, update, UseCaseLines.of(useCases, plan.added, plan.flows),
                useCases.associate { (it.named ?: it.title).trim().lowercase() to it.key.ifEmpty { it.id } } +
                    plan.added.associate { it.named.trim().lowercase() to it.key },
            )
        }
    }

    /**
     * Waits for the running job on [project] to finish, unless its scan is still
     * starting, scanning or planning.
     */
    private suspend fun settled(project: String) {
        val job = jobs[project] ?: return
        if (!job.isActive) return
        val observed = live.value[project] ?: return
        if (observed.state == "starting" || observed.state == "scanning" || observed.planning) return
        job.join()
    }

    /**
     * Starts [work] against [last] on [project], publishing a live copy of it flagged as
     * planning, and returns that copy.
     */
    private fun planning(
        project: String,
        last: TestScanResponse,
        work: suspend (TestScanResponse, ((TestScanResponse) -> TestScanResponse) -> Unit) -> Unit,
    ): TestScanResponse {
        // The copy keeps the id of the last scan but starts again at progress 0 with no error, so
        // watchers see a fresh planning run on the same explore.
        val scan = last.copy(planning = true, progress = 0, error = null)
        live.update { it + (project to scan) }
        jobs[project] =
            scope.launch {
                work(scan) { mutate ->
                    // the scan stays flagged as planning until the plan's last update clears it
                    live.update {
                        // If the project's live scan has been removed meanwhile, the update is
                        // dropped rather than bringing the scan back.
                        val current = it[project] ?: return@update it
                        it + (project to mutate(current))
                    }
                }
            }
        return scan
    }

    override suspend fun stop(project: String) {
        jobs[project]?.cancel()
    }

    override suspend fun last(project: String): TestScanResponse? =
        // the scan in memory is the same one `list` shows for this project, so opening
        // the latest explore and picking it from the list are one and the same thing
        live.value[project] ?: io { store.scans(project).firstOrNull() }

    override suspend fun get(project: String, id: String): TestScanResponse {
        // not only the one running: an earlier explore is read back from the store
        val live = live.value[project]?.takeIf { it.id == id }
        if (live != null) return live
        return io { store.scan(id) }?.takeIf { it.project == project }
            ?: throw TestPilotException(404, "There is no kept explore $id.")
    }

    override suspend fun list(project: String): List<TestScanResponse> {
        // the running one first, then the kept ones behind it
        val running = live.value[project]
        // If the running scan is also in the store, it is shown only once.
        return listOfNotNull(running) + io { store.scans(project) }.filter { it.id != running?.id }
    }

    override fun stream(project: String): Flow<TestScanResponse?> =
        // with nothing running, the latest kept explore stands in for the live one
        flow {
            // The fallback is read once per collector, and only when nothing is live for the
            // project at the moment collection starts.
            val last = if (live.value[project] == null) io { store.scans(project).firstOrNull() } else null
            emitAll(MappedScanFlow(live, project, last))
        }.distinctUntilChanged()

    override suspend fun picture(
        project: String,
        explore: String,
        index: Int,
    ): Path? = io {
        // never read a screen that is not under the requested project
        if (!explore.matches(ID) || !project.matches(ProjectFolders.ID)) return@io null
        // The index is padded to three digits, so 7 becomes screen-007.jpg and 1234 stays
        // screen-1234.jpg.
        val file = folders.explore(project, explore).resolve("screen-%03d.jpg".format(index))
        if (Files.isRegularFile(file)) file else null
    }

    override suspend fun stepPicture(
        project: String,
        explore: String,
        file: String,
    ): Path? = io {
        // the whole path is checked against the folder it must stay under, so the query
        // can never read outside the explore
        if (!explore.matches(ID) || !project.matches(ProjectFolders.ID)) return@io null
        // A leading "use-cases/" is optional, so both forms name the same file. Paths like "a//b",
        // "./x" and "a/../b" are rejected.
        if (file.removePrefix("use-cases/").run {
                isBlank() || startsWith("/") || contains('\\') || split('/').any { it.isEmpty() || it == "." || it == ".." }
            }
        ) {
            return@io null
        }
        val root = folders.explore(project, explore).resolve("use-cases").toAbsolutePath().normalize()
        val found = root.resolve(file.removePrefix("use-cases/")).normalize()
        // After normalizing, the path must still sit under root. Directories are refused.
        if (!found.startsWith(root) || !Files.isRegularFile(found)) return@io null
        found
    }

    override fun close() {
        closing = true
        // The jobs are listed before the scope is cancelled, so each one can be awaited.
        val running = jobs.values.toList()
        // no explore keeps working after this
        scope.cancel()
        // This blocks the caller until every cancelled job has finished.
        runBlocking { running.joinAll() }
    }

    // blocking reads run on the IO dispatcher, cancellable by interruption
    private suspend fun <T> io(block: () -> T): T = runInterruptible(Dispatchers.IO, block)

    companion object {
        const val NOTIFICATION = "test-scan"
        const val KEEP_SCANS = 10
        const val ATTACHED_FILES = 30
        /**
         * That is 10 seconds.
         */
        const val CLOSE_MS = 10_000L
        const val ACTIVITY = 60
        const val FACT_FILES = 12
        /**
         * Matches 36 characters of lowercase hex and hyphens, which is the length of a
         * UUID.randomUUID() string (32 hex digits plus 4 hyphens).
         */
        private val ID = Regex("[0-9a-f-]{36}")

        // Applies the edit only while the project's live scan is still the one this walk started.
        internal fun walkChange(explores: DefaultWebExplores, project: String, first: TestScanResponse, edit: (TestScanResponse) -> TestScanResponse) {
            explores.live.update { all ->
                val current = all[project]
                // update may rerun this lambda under contention, so an edit can run more than
                // once. A missing project or a scan with another id leaves the map unchanged.
                if (current != null && current.id == first.id) all + (project to edit(current)) else all
            }
        }

        // Applies the edit only while the project's live scan is still the one being planned.
        private fun planningChange(explores: DefaultWebExplores, project: String, last: TestScanResponse, edit: (TestScanResponse) -> TestScanResponse) {
            explores.live.update { all ->
                val current = all[project]
                if (current != null && current.id == last.id) all + (project to edit(current)) else all
            }
        }

        private fun markSigningIn(access: TestAccess, it: TestScanResponse): TestScanResponse =
            it.copy(
                summary = access.account?.let { "Signing in as ${it.email}" } ?: "Checking the kept sign-in",
            )

        private fun markScanning(startedBy: String?, it: TestScanResponse): TestScanResponse =
            it.copy(
                state = "scanning",
                summary = startedBy?.let { "Started $it" },
            )

        // Terminal states stamp finishedAt from the injected clock and clear step, as do stopped
        // and failed.
        private fun markDone(explores: DefaultWebExplores, it: TestScanResponse): TestScanResponse =
            it.copy(
                state = "done",
                finishedAt = explores.now(),
                step = null,
            )

        private fun markUseCasesFound(found: List<*>, it: TestScanResponse): TestScanResponse =
            it.copy(
                message = "${found.size} use cases found: review them on Use cases, then generate tests for the ones you want.",
            )

        private fun markStopped(explores: DefaultWebExplores, why: String, it: TestScanResponse): TestScanResponse =
            it.copy(
                state = "stopped",
                finishedAt = explores.now(),
                summary = why,
                step = null,
            )

        // Keeps only the first line of the message. An empty message stays empty, and the fallback
        // is used only when the message is null.
        private fun markFailed(explores: DefaultWebExplores, e: Exception, it: TestScanResponse): TestScanResponse =
            it.copy(
                state = "failed",
                finishedAt = explores.now(),
                summary = e.message?.lines()?.firstOrNull() ?: "The explore failed.",
                step = null,
            )

        private fun markNothingToPlan(it: TestScanResponse): TestScanResponse =
            it.copy(
                planning = false,
                message = "No screens were found to plan tests from.",
            )

        // Clears the previous plan message so an old failure does not show while planning.
        private fun markPlanning(it: TestScanResponse): TestScanResponse =
            it.copy(
                planning = true,
                message = null,
            )

        private fun markPlanned(planned: Int, it: TestScanResponse): TestScanResponse =
            it.copy(
                planning = false,
                plannedScreens = planned,
            )

        private fun markPlanningStopped(it: TestScanResponse): TestScanResponse =
            it.copy(
                planning = false,
            )

        private fun markPlanningFailed(e: Exception, it: TestScanResponse): TestScanResponse =
            it.copy(
                planning = false,
                message = e.message?.lines()?.firstOrNull() ?: "Tests could not be planned.",
            )

        // Declared to return RuntimeException but never returns, so a caller can write `throw
        // rethrow(e)`.
        private fun rethrow(thrown: Throwable): RuntimeException = throw thrown
    }
}
