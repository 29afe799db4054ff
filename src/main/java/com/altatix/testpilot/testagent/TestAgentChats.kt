/*
 * Keeps test-agent conversations in memory, by id, and moves each one through asking, planning,
 * confirming, writing a spec and running it. start and say add the developer's message and launch
 * a turn, a background job in which the session loop calls tools that look at pages, ask, propose
 * a plan, draft or write a spec, run it and report. confirm either runs an untouched draft at once
 * or launches another turn. If a turn is still going, confirm's action waits in afterTurn. Each
 * TestChat shares its state flow, its current job in chat.turn, its fix counters and its last-run
 * facts between these calls. rerun and fix refuse while that job is active, and close cancels it.
 */
package com.altatix.testpilot.testagent

import com.altatix.ai.AiModels
import com.altatix.ai.ModelChoice
import com.altatix.ai.configured
import com.altatix.ai.session.FileTools
import com.altatix.ai.session.SessionBudget
import com.altatix.ai.session.SessionEnd
import com.altatix.ai.session.SessionLoop
import com.altatix.ai.session.SessionRefusal
import com.altatix.ai.session.SessionStep
import com.altatix.ai.session.SessionTool
import com.altatix.automator.site.Origins
import com.altatix.client.request.MediaAttachment
import com.altatix.client.request.TestChatConfirmRequest
import com.altatix.client.request.TestChatMessageRequest
import com.altatix.client.request.TestChatStartRequest
import com.altatix.client.request.TestChatWatchRequest
import com.altatix.client.response.TestChatEntry
import com.altatix.client.response.TestChatPlan
import com.altatix.client.response.TestChatPlanStep
import com.altatix.client.response.TestChatResponse
import com.altatix.client.response.TestChatRun
import com.altatix.client.response.TestChatSpecStep
import com.altatix.client.response.TestProjectResponse
import com.altatix.notification.Notifier
import com.altatix.testpilot.TestAccess
import com.altatix.testpilot.TestPilotException
import com.altatix.testpilot.scenario.AppSource
import com.altatix.testpilot.spec.SpecCheck
import dev.langchain4j.data.message.Content
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import tools.jackson.databind.JsonNode
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Chats for the test agent: you ask for a test, it makes a plan, you confirm it, it writes the
 * spec as Playwright in TypeScript and runs it, watched by the developer.
 */
class TestAgentChats(
    private val models: AiModels,
    private val source: AppSource,
    private val files: suspend () -> List<String>,
    private val project: suspend (String) -> TestProjectResponse,
    private val webOrigin: suspend (String) -> String?,
    internal val access: suspend (String, String) -> TestAccess?,
    private val runner: TestChatRunner,
    internal val looks: PageLooks,
    internal val notifier: Notifier,
    private val scope: CoroutineScope,
    private val contents: suspend (List<MediaAttachment>) -> List<Content> =
        { attached -> attached.map { it.content() } },
    internal val now: () -> Long = { System.currentTimeMillis() },
    private val budget: SessionBudget = SessionBudget(
        calls = 24,
        rounds = 30,
        timeoutMs = 600_000,
    ),
) {
    // The open conversations by id. They are read from request calls and from the launched jobs
    // alike, so the map is concurrent.
    private val chats = ConcurrentHashMap<String, TestChat>()

    suspend fun start(projectId: String, asked: TestChatStartRequest): TestChatResponse {
        // The project is fetched before the text is checked. Its root is copied into the chat.
        val owner = project(projectId)
        if (asked.text.isBlank()) throw TestPilotException(400, "Say what the test should check.")
        MediaAttachment.problem(asked.attachments)?.let { throw TestPilotException(400, it) }
        // The origin is chosen in order: the request's own if it is not blank, then the project's
        // web origin, else 409. For example, origin "" falls through to webOrigin(projectId).
        val agentOrigin = asked.origin?.takeIf { it.isNotBlank() }
            ?: webOrigin(projectId)
            ?: throw TestPilotException(
                409,
                "Set up the project's web app first: where it answers, so the agent can test it.",
            )
        // A non-loopback origin makes requireLoopback throw. Its message becomes a 422, or an
        // empty message if it has none.
        runCatching { Origins.requireLoopback(agentOrigin) }
            .onFailure { throw TestPilotException(422, it.message ?: "") }
        val id = UUID.randomUUID().toString()
        val chat = TestChat(
            initial = TestChatResponse(
                id = id,
                project = projectId,
                origin = agentOrigin.trimEnd('/'),
                phase = "understand",
                busy = false,
                entries = emptyList(),
                fixesLeft = 2,
            ),
            root = owner.root,
        )
        // Registered before the first turn launches, so get, watch and stop can find it by id
        // while that turn runs.
        chats[id] = chat
        say(chat, asked.text, asked.attachments, asked.files, ModelChoice(asked.model, asked.thinking), owner)
        // The turn runs in the scope, so this state is whatever the chat shows right after the
        // launch, with busy already set.
        return chat.state.value
    }

    suspend fun say(id: String, asked: TestChatMessageRequest): TestChatResponse {
        val chat = found(id)
        if (asked.text.isBlank()) throw TestPilotException(400, "Say something.")
        // Attachment limits are checked over the whole conversation: the earlier ones plus these.
        // A message that would pass alone can still be refused.
        MediaAttachment.problem(chat.attachments + asked.attachments)?.let {
            throw TestPilotException(400, "$it (counted over the whole conversation).")
        }
        // The owner project is fetched again for each message, not kept in the chat.
        say(chat, asked.text, asked.attachments, asked.files, ModelChoice(asked.model, asked.thinking), project(chat.state.value.project))
        return chat.state.value
    }

    /**
     * Confirm the plan the panel shows, as the developer may have edited it. An unedited plan
     * with a draft spec for it runs that spec at once; otherwise the agent writes the spec.
     * While a turn is still going, this happens after it.
     */
    suspend fun confirm(id: String, asked: TestChatConfirmRequest): TestChatResponse {
        val plan = asked.plan
        val chat = found(id)
        val shown = chat.state.value
        val waiting = shown.plan
        // Only a chat in phase "planned" with a plan shown can be confirmed. A second confirm
        // after the first has moved the phase on gets 409.
        if (shown.phase != "planned" || waiting == null) {
            throw TestPilotException(409, "There is no plan waiting to be confirmed.")
        }
        // The edited plan must keep at least one step, and every step needs a non-blank title.
        if (plan.steps.isEmpty() || plan.steps.any { it.title.isBlank() }) {
            throw TestPilotException(400, "Every step needs a title.")
        }
        // The model choice sent with the confirm replaces the one from the last message, for the
        // turn or run that follows.
        chat.choice = ModelChoice(asked.model, asked.thinking)
        val confirmed = plan.copy(confirmed = true)
        // A spec drafted for the waiting plan is only trusted when the confirmed plan is exactly
        // that one; any edit goes back to the agent.
        val edited = confirmed.steps != waiting.steps || confirmed.title != waiting.title
        // Stays true until the next runSpec finishes, which sets it back to false.
        chat.expectChangeAllowed = true
        // The fix budget starts over for the confirmed plan: runSpec shows 2 - fixesUsed, so two
        // fixes are left again.
        chat.fixesUsed = 0
        chat.set { it.copy(phase = "confirmed", plan = confirmed, fixesLeft = 2, title = confirmed.title) }
        chat.add(TestChatEntry(0, kind = "plan", plan = confirmed, at = now()))
        val owner = project(shown.project)
        // The draft is looked up when proceed runs, not when confirm is called. A draft kept by a
        // turn that was still going is therefore seen, but only if it was made for the same plan
        // that was shown here.
        val proceed = {
            val draft = chat.draft?.takeIf { chat.draftFor == waiting }
            if (!edited && draft != null) {
                keepSpec(chat, draft)
                serverRun(chat, owner, judge = true)
            } else {
                val next = when {
                    // This branch is reached only when the plan was edited, since an unedited plan
                    // with a draft ran above. The agent is told to adapt its draft, not start
                    // again.
                    draft != null ->
                        "The developer edited the plan and confirmed it (the confirmed plan is " +
                            "above). Your draft spec for the plan before their edits is in the live " +
                            "state: change it to the confirmed plan with write_spec, then run it " +
                            "with run_spec."
                    edited ->
                        "The developer edited the plan and confirmed it (the confirmed plan is " +
                            "above). Write the spec with write_spec, then run it with run_spec."
                    else -> "The developer confirmed the plan. Write the spec with write_spec, " +
                        "then run it with run_spec."
                }
                turn(chat, owner, next)
            }
        }
        // Only one action can wait, in afterTurn. A second confirm during the same turn replaces
        // the first one's action. The waiting action runs in turn() after busy is cleared, and it
        // may launch a new job into chat.turn. The turn takes it under the same lock, so a turn
        // that has already looked is no longer active here.
        val waits = synchronized(chat) { (chat.turn?.isActive == true).also { if (it) chat.afterTurn = proceed } }
        // No turn running: the action happens now, inside this request.
        if (!waits) proceed()
        return chat.state.value
    }

    /** Run the current spec again, as it is. */
    suspend fun rerun(id: String): TestChatResponse {
        val chat = found(id)
        // A running turn or run would race with this one over the same spec and run entries.
        refuseBusy(chat)
        if (chat.state.value.spec == null) {
            throw TestPilotException(409, "There is no test to run yet.")
        }
        // Not judged: the result only shows in the chat, and the agent gets no turn about it.
        serverRun(chat, project(chat.state.value.project), judge = false)
        return chat.state.value
    }

    /** The agent looks at the last failure and fixes the spec or reports a bug. */
    suspend fun fix(id: String): TestChatResponse {
        val chat = found(id)
        refuseBusy(chat)
        // Needs a run that failed: null (nothing ran yet) and true (last run passed) are both
        // refused.
        if (chat.lastRunPassed != false) {
            throw TestPilotException(409, "There is no failed run to fix.")
        }
        // Each fix request grants two fixes again, and the panel's count is reset to match.
        chat.fixesUsed = 0
        chat.set { it.copy(fixesLeft = 2) }
        chat.add(TestChatEntry(0, kind = "person", text = "Fix the test from its last run.", at = now()))
        turn(
            chat,
            project(chat.state.value.project),
            "The developer asks you to fix the test from its last run (the failure is in the " +
                "live state). If the test is wrong, fix it with write_spec and run it with " +
                "run_spec; if the app is wrong, report bug.",
        )
        return chat.state.value
    }

    /** Keeps the spec as the chat's current one, with its steps, and shows it. */
    internal fun keepSpec(chat: TestChat, code: String) {
        // The spec's steps are read with their line ranges, so the panel can tie each test step to
        // its lines in the code.
        val steps = SpecCheck.steps(code)
        chat.set {
            it.copy(
                spec = code,
                specSteps = steps.map { step ->
                    TestChatSpecStep(step.index, step.title, step.startLine, step.endLine)
                },
            )
        }
        chat.add(TestChatEntry(0, kind = "spec", spec = code, at = now()))
    }

    /** Watching in the panel: which browser shows the test, and at what pace. */
    fun watching(id: String, asked: TestChatWatchRequest): TestChatResponse {
        val chat = found(id)
        // Each field is optional. A null value keeps the current one, so sending only pace "slow"
        // leaves the browser as it was.
        if (asked.browser != null && asked.browser !in setOf("app", "chrome")) {
            throw TestPilotException(400, "The browser is app or chrome.")
        }
        if (asked.pace != null && asked.pace !in setOf("fast", "watch", "slow")) {
            throw TestPilotException(400, "The pace is fast, watch or slow.")
        }
        chat.set { it.copy(watch = it.watch.copy(browser = asked.browser ?: it.watch.browser, pace = asked.pace ?: it.watch.pace)) }
        return chat.state.value
    }

    /** Runs the current spec, showing its run in the chat as it goes. */
    internal suspend fun runSpec(chat: TestChat, owner: TestProjectResponse): TestChatRun {
        val state = chat.state.value
        val spec = state.spec
            ?: throw SessionRefusal("There is no spec yet: write it with write_spec.")
        var run = TestChatRun(state = "running")
        // One run entry is added first. Its row index, shown, is then changed in place as events
        // arrive, so the chat shows one live run, not one row per event.
        val shown = chat.add(TestChatEntry(0, kind = "run", runResult = run, at = now()))
        runner.run(
            state.id,
            spec,
            state.origin,
            access(owner.id, state.origin),
            state.watch,
        ).collect { event ->
            run = TestAgentRunResult.apply(run, event)
            chat.change(shown) { it.copy(runResult = run, text = run.summary) }
        }
        // A flow that ends while the run still says "running" is recorded as could-not-run, so no
        // run stays open.
        if (run.state == "running") {
            run = run.copy(
                state = "could-not-run",
                summary = "The run ended without saying how.",
            )
            chat.change(shown) { it.copy(runResult = run, text = run.summary) }
        }
        // The spec that ran is remembered. run()'s onEnd compares it with the kept spec to tell
        // whether a run is still owed.
        chat.lastRanSpec = spec
        chat.lastRunPassed = run.state == "passed"
        chat.expectChangeAllowed = false
        // For example, after one fix fixesUsed is 1, so fixesLeft shows 1.
        chat.set { it.copy(phase = "ran", fixesLeft = 2 - chat.fixesUsed) }
        return run
    }

    /** Runs the spec without the model; when judged, the agent is told the result in a turn. */
    private fun serverRun(chat: TestChat, owner: TestProjectResponse, judge: Boolean) {
        // busy is set before the launch so the panel shows work at once. The job goes into
        // chat.turn, where refuseBusy, stop and confirm look for it.
        chat.set { it.copy(busy = true) }
        chat.turn = scope.launch { ServerRunJob(this@TestAgentChats, owner, chat, judge)() }
    }

    fun stop(id: String) {
        // Cancels only the current job. Without one, nothing happens.
        found(id).turn?.cancel()
    }

    fun get(id: String): TestChatResponse = found(id).state.value

    fun watch(id: String): Flow<TestChatResponse> = found(id).state

    suspend fun close(id: String) {
        // Removed first, so later calls with this id get 404, and then its job is cancelled. The
        // page looks kept for this id are closed after that.
        chats.remove(id)?.turn?.cancel()
        looks.close(id)
    }

    private fun found(id: String): TestChat =
        chats[id] ?: throw TestPilotException(404, "There is no test conversation $id; start a new one.")

    private fun refuseBusy(chat: TestChat) {
        // Only an active job blocks. A finished or cancelled one leaves the chat free.
        if (chat.turn?.isActive == true) {
            throw TestPilotException(409, "The agent is still working: wait for it, or stop it.")
        }
    }

    private fun say(
        chat: TestChat,
        text: String,
        attachments: List<MediaAttachment>,
        files: List<String>,
        choice: ModelChoice,
        owner: TestProjectResponse,
    ) {
        // The check comes before any change, so a refused message adds no attachment, entry or
        // model choice.
        refuseBusy(chat)
        // Attachments pile up for the whole conversation. Each turn passes all of them to the
        // model through contents.
        chat.attachments.addAll(attachments)
        chat.choice = choice
        chat.add(
            TestChatEntry(
                0,
                kind = "person",
                text = text.trim(),
                attachments = attachments.map { it.name },
                files = files.distinct(),
                at = now(),
            ),
        )
        // The message itself is already an entry, so the turn gets only a general instruction.
        turn(chat, owner, "The developer said (above). Go on from there.")
    }

    internal fun turn(chat: TestChat, owner: TestProjectResponse, instruction: String) {
        // Same order as serverRun: busy first, then the job, which replaces chat.turn.
        chat.set { it.copy(busy = true) }
        chat.turn = scope.launch { TurnAction(this@TestAgentChats, owner, chat, instruction)() }
    }

    /** The first line of how a session ended, or nothing. */
    internal fun told(end: SessionEnd): String = end.summary?.lineSequence()?.firstOrNull() ?: ""

    /** One turn of the agent's loop. */
    internal suspend fun run(chat: TestChat, owner: TestProjectResponse, instruction: String): SessionEnd {
        // Checked at the start of every turn, so turning AI off also stops later turns in a
        // conversation already open.
        if (!models.settings.available) {
            throw TestPilotException(503, "Turn on AI in Settings to use the test agent.")
        }
        val state = chat.state.value
        val tools = Tools(chat, owner)
        val chatModels = chosen(chat.choice)
        // The panel shows the chosen model, else the settings model if it is not blank, else no
        // model.
        chat.set { current ->
            // None chosen: the settings model, as the agent answers with it.
            current.copy(model = chat.choice?.model ?: models.settings.model.takeUnless { it.isBlank() })
        }
        val loop = SessionLoop(
            models = chatModels,
            purpose = PURPOSE,
            system = TestAgentPrompt.SYSTEM,
            tools = tools.all(),
            budget = budget,
            housekeeping = housekeeping(),
            emit = { step -> watched(chat, step) },
        )
        // The opening carries the live chat state, the pages already shown and the file paths the
        // agent has read, so each turn picks up where the last left off.
        val opening = TestAgentPrompt.opening(
            state = state,
            root = chat.root,
            app = owner.path,
            instruction = instruction,
            shownPages = chat.pages.toMap(),
            knownPaths = chat.files.toList(),
        )
        // Asked when the agent would end its turn: a kept spec that never ran still owes a run.
        val onEnd: suspend () -> String? = {
            val spec = chat.state.value.spec
            if (spec != null && chat.lastRanSpec != spec) "The spec is kept but not run: run it with run_spec." else null
        }
        val end = loop.run(
            user = opening,
            live = LiveState(chat)::invoke,
            finished = onEnd,
            contents = contents(chat.attachments.toList()),
        )
        // A session that ended for another reason than the agent's own turn says why.
        if (end.reason !in setOf("turn", "said")) {
            end.summary?.let {
                chat.add(TestChatEntry(0, kind = if (end.reason == "model") "error" else "said", text = it, at = now()))
            }
        }
        return end
    }

    /**
     * What the agent does while it works shows in the chat: its words, its thinking, and each
     * tool it calls with what it answered. The widgets' own tools show as themselves.
     */
    private fun watched(chat: TestChat, step: SessionStep) {
        // Rows are keyed by "chatId/tool". A result finds the row that its tool's start added, and
        // removing the key frees it for the next call. Widget tools get no row, so their results
        // find nothing here.
        val id = chat.state.value.id
        when (step.kind) {
            "result" -> rowFor.remove("$id/${step.tool}")?.let { row ->
                chat.change(row) { it.copy(call = step.text, output = step.detail) }
            }
            "said" -> chat.add(TestChatEntry(0, kind = "said", text = step.text, at = now()))
            "tool" -> if (step.tool !in WIDGETS) {
                rowFor["$id/${step.tool}"] = chat.add(
                    TestChatEntry(0, kind = "tool", text = step.text, tool = step.tool, call = "running", at = now()),
                )
            }
            "thinking" -> chat.add(TestChatEntry(0, kind = "thinking", text = step.text, at = now()))
        }
    }

    /** The row of each tool call still running, by conversation and tool. */
    private val rowFor = ConcurrentHashMap<String, Int>()

    private fun chosen(choice: ModelChoice?): AiModels {
        val configured = configured(models)
        // With no choice, or with neither part set, the configured models are used. Otherwise a
        // missing part comes from settings: for example, model null and thinking "high" give the
        // settings model, if not blank, with "high".
        if (choice == null || (choice.model == null && choice.thinking == null)) return configured
        val settings = models.settings
        return models.choosing(
            ModelChoice(
                choice.model ?: settings.model.takeUnless { it.isBlank() },
                choice.thinking ?: settings.thinking,
            ),
        )
    }

    // Session upkeep uses the light model with "low" thinking when settings name one, else the
    // same models as the agent.
    private fun housekeeping(): AiModels =
        models.settings.lightModel?.let { models.choosing(ModelChoice(it, "low")) } ?: models

    /**
     * The tools, acting on one conversation.
     */
    internal inner class Tools(val chat: TestChat, val owner: TestProjectResponse) {
        internal val state: TestChatResponse get() = chat.state.value

        /**
         * The file tools read through inside, and each path they read is added to chat.files,
         * which reaches the next turn's opening as knownPaths.
         */
        fun all(): List<SessionTool> =
            FileTools(files, ::inside, { path, _ -> chat.files.add(path) }).all() +
                listOf(look(), ask(), plan(), draft(), write(), run(), report())

        /** Reads a project file, refusing paths outside the app's folder. */
        internal suspend fun inside(path: String): String? {
            val asked = Path.of(path)
            // The check uses the normalized path, but the read uses the path as given.
            // "src/../../etc" normalizes to "../etc" and is refused, while "src/./App.tsx" is
            // read.
            if (asked.isAbsolute || asked.normalize().startsWith("..")) {
                throw SessionRefusal("Read a path inside the folder, relative to its root.")
            }
            return source.read(path)
        }

        private fun look(): SessionTool {
            val schema = JsonObjectSchema.builder()
                .addStringProperty("path", "The path, from /: /clients?status=open.")
                .addStringProperty(
                    "region",
                    "Only this part of the page, by its line in an earlier outline: `dialog \"New client\"`.",
                )
                .addIntegerProperty("page", "The page of that region's rows, from 1.")
                .required("path")
                .build()
            // browses is set on this tool alone. Its handler gets the Tools for this chat and the
            // outer instance.
            return SessionTool(
                "look",
                "Open a page of the running app, read-only, and see its accessibility outline: roles and accessible names, as the spec finds them. First line: where it is and its title. Signed in as runs are; requests that change data are blocked.",
                schema,
                browses = true,
            ) { args -> lookTool(this, this@TestAgentChats, args) }
        }

        private fun ask(): SessionTool {
            val schema = JsonObjectSchema.builder()
                .addStringProperty("question", "The question, in one or two sentences.")
                .addProperty(
                    "options",
                    JsonArraySchema.builder()
                        .description("Answers they can pick; they may also type their own.")
                        .items(JsonStringSchema.builder().build())
                        .build(),
                )
                .required("question")
                .build()
            // endsTurn: after asking, the loop stops and the developer's reply arrives as the next
            // message through say.
            return SessionTool(
                "ask",
                "Ask the developer one question you cannot answer from the code or the page, with options when you can offer some. Ends your turn; their answer comes next.",
                schema,
                endsTurn = true,
            ) { args -> askTool(this, this@TestAgentChats, args) }
        }

        private fun plan(): SessionTool {
            val schema = JsonObjectSchema.builder()
                .addStringProperty(
                    "title",
                    "What the test proves, as a sentence: \"a new client appears in the list\".",
                )
                .addProperty(
                    "steps",
                    JsonArraySchema.builder()
                        .description("The steps.")
                        .items(
                            JsonObjectSchema.builder()
                                .addStringProperty(
                                    "title",
                                    "The step in a few words: \"Add a client\", \"Check: the list shows it\".",
                                )
                                .addStringProperty("expect", "For a check: what the app should show or do.")
                                .addStringProperty(
                                    "source",
                                    "For a check: where that comes from: \"the developer\", \"ClientForm.tsx:88\", \"the page\".",
                                )
                                .required("title")
                                .build(),
                        )
                        .build(),
                )
                .addStringProperty("data", "The data the test makes for itself, in words.")
                .required("title", "steps")
                .build()
            // The plan's checks carry expect and source, which steps() below reads leniently from
            // the arguments.
            return SessionTool(
                "propose_plan",
                "Show the developer the test's plan to confirm: short steps in words, in order, the last one a check. Each check says what it expects and where that comes from. A new plan replaces the one shown. Then, at once, write its spec with draft_spec.",
                schema,
            ) { args -> planTool(this, this@TestAgentChats, args) }
        }

        private fun draft(): SessionTool {
            val schema = JsonObjectSchema.builder()
                .addStringProperty("code", "The whole spec file.")
                .required("code")
                .build()
            // Ends the turn after the draft, so confirm is what decides whether this draft runs as
            // it is.
            return SessionTool(
                "draft_spec",
                "Right after propose_plan: write the spec of the plan just shown, as a Playwright spec in TypeScript, one test.step per plan step titled as the plan titles it. It is checked, kept, and runs only once the developer confirms the plan. Ends your turn.",
                schema,
                endsTurn = true,
            ) { args -> draftTool(this, args) }
        }

        private fun write(): SessionTool {
            val schema = JsonObjectSchema.builder()
                .addStringProperty("code", "The whole spec file.")
                .required("code")
                .build()
            // mutates is set: it replaces the kept spec, which the onEnd reminder then expects to
            // see run.
            return SessionTool(
                "write_spec",
                "Write the test as a Playwright spec in TypeScript, from the confirmed plan: one test.step per plan step, titled as the plan titles it. It is checked before it is kept; a refusal lists each problem with its line. After a failed run, this is how you fix the test.",
                schema,
                mutates = true,
            ) { args -> WriteSpecTool(this, this@TestAgentChats)(args) }
        }

        private fun run(): SessionTool {
            // An empty schema: run_spec takes no arguments and always runs the current kept spec.
            val schema = JsonObjectSchema.builder().build()
            return SessionTool(
                "run_spec",
                "Run the current spec against the running app, watched by the developer. Answers how it went: passed, failed (the step, the error, the line) or could not run (why).",
                schema,
                mutates = true,
            ) { args -> RunSpecTool(this, this@TestAgentChats)(args) }
        }

        private fun report(): SessionTool {
            val schema = JsonObjectSchema.builder()
                .addEnumProperty("verdict", listOf("passed", "bug", "could-not-run", "unresolved"))
                .addStringProperty(
                    "summary",
                    "In two or three sentences: what was checked, and for a bug what the app did against what was expected, with the file:line when you know it.",
                )
                .required("verdict", "summary")
                .build()
            return SessionTool(
                "report",
                "Tell the developer how the test came out, after it ran: passed, bug (the app did something other than a check expects), could-not-run, or unresolved (the test kept failing for its own reasons and the fixes ran out). Ends your turn.",
                schema,
                endsTurn = true,
            ) { args -> reportTool(this, this@TestAgentChats, args) }
        }

        internal fun steps(node: JsonNode): List<TestChatPlanStep> {
            // Anything but an array gives no steps. Items without a non-blank title are dropped,
            // and blank expect or source become null. For example, [{"title":"
            // "},{"title":"Add","expect":""}] gives one step "Add" with no expect.
            if (!node.isArray) return emptyList()
            return node.mapNotNull { item ->
                val title = item.path("title").asString("").trim().takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                TestChatPlanStep(
                    title = title,
                    expect = item.path("expect").asString("").trim().takeIf { it.isNotEmpty() },
                    source = item.path("source").asString("").trim().takeIf { it.isNotEmpty() },
                )
            }
        }

    }

    companion object {
        /**
         * Passed to every SessionLoop as its purpose.
         */
        const val PURPOSE = "test-agent"

        /** The widgets' own tools: their rows are the widget itself, not a tool log line. */
        private val WIDGETS = setOf("ask", "propose_plan", "write_spec", "run_spec", "report", "done")
    }
}
