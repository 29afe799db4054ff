package com.altatix.testpilot.agent.explorer

import com.altatix.ai.AiModels
import com.altatix.ai.session.LiveBlock
import com.altatix.ai.session.SavedResults
import com.altatix.ai.session.SessionBudget
import com.altatix.ai.session.SessionEnd
import com.altatix.ai.session.SessionLoop
import com.altatix.automator.scan.ScanConfig
import com.altatix.automator.scan.SessionNote
import com.altatix.testpilot.agent.TestPilotAgent
import com.altatix.testpilot.agent.screen.ScreenAtlas
import com.altatix.testpilot.agent.webexplore.Charter
import com.altatix.testpilot.agent.webexplore.CoverageLedger

class ExplorerAgent(
    private val models: AiModels,
    private val housekeeping: AiModels,
    private val config: ScanConfig,
    private val ledger: CoverageLedger,
    private val token: String,
    private val budget: SessionBudget,
    private val now: () -> Long,
    private val saved: SavedResults,
    private val id: String? = null,
) : TestPilotAgent<ExplorerSession, SessionEnd> {

    private val atlas = ScreenAtlas(now)

    /** The address of the page the session is on. */
    private var url: String = ""

    /** The name of the screen the session is on. */
    private var here: String = ""

    /** The use case the session has begun and not yet noted; null while it is not in one. */
    private var walk: Walk? = null

    /** The id of the engineer-proposed, not yet tried use case this session went to walk. */
    private var target: String? = null

    suspend fun session(charter: Charter, personas: String = "", resuming: String? = null): SessionEnd {
        // Fresh lists for each call, so one agent can run several sessions without one session's
        // bugs, coverage or questions reaching the next note.
        sessionBugs = mutableListOf(); sessionCovered = mutableListOf(); sessionQuestions = mutableListOf()
        // Target is set only when the text before the first space names a use case the ledger
        // holds as engineer-found and not yet tried; "UC-3 Reset password" looks up "UC-3". Any
        // other phrase, or no use case, leaves it null.
        target = charter.useCase?.let { phrase ->
            val id = phrase.substringBefore(' ')
            ledger.useCase(id)?.takeIf { it.foundBy == "engineer" && it.state == "not-tried" }?.let { id }
        }
        // A charter may name the route it starts on, such as `/settings`. If opening it fails,
        // or the start is not a route, the session starts from a look at the current screen.
        val routeStart = charter.start?.takeIf { it.startsWith("/") }
        // A failed open is caught and becomes null, so the session falls back to one look at the
        // current screen instead of ending.
        val opening = routeStart?.let { runCatching { open(it, "Open the charter's start") }.getOrNull() }
            ?: look(null, 1)

        val end = SessionLoop(
            models = models,
            name = "test-explore-qa",
            system = SYSTEM,
            tools = tools(),
            skills = ExplorerSkills.EXPLORER,
            budget = budget,
            now = now,
            housekeeping = housekeeping,
            parallelForTwo = { ctx, summarize -> parallelRead(ctx, summarize) },
            saved = saved,
            onProgress = { step ->
                activity(step.kind, step.text, step.tool, charter = charter.title)
            },
        ).run(
            firstMessage = buildString {
                appendLine("Charter (${charter.kind}): ${charter.title}")
                // A resumed session is told what it had already done, so it carries on
                // from the ledger instead of walking everything again.
                if (resuming != null) {
                    appendLine(
                        "Resuming: this session was interrupted when the app was closed. " +
                            "What it had done:\n$resuming\nCarry on; do not redo what is " +
                            "done. The ledger below shows what is already walked."
                    )
                }
                charter.persona?.let { appendLine("Act as: $it") }
                charter.useCase?.let {
                    appendLine(
                        if (charter.kind == "person")
                            "The person asked for this use case: $it. Find it in the app and walk " +
                                "it: begin_use_case with exactly its title, check what the person says " +
                                "should happen, and note it. If the app does not have it, or will not let " +
                                "you, note it as blocked and say why."
                        else
                            "The engineer proposed this use case from the code: $it. Find it in the app " +
                                "and walk it, or say why it cannot be reached."
                    )
                }
                if (personas.isNotBlank()) {
                    appendLine("The app's personas:")
                    appendLine(personas)
                }
                // The scan's token goes into the first message so values written with {run} can be
                // traced to this scan.
                appendLine(
                    "The scan's token is $token: write {run} in a value and it " +
                        "becomes the token; the scan's own data carries it."
                )
                // Whether the scan may create data decides if use cases are walked to the end or
                // stopped before the saving step.
                appendLine(
                    if (config.mayCreate)
                        "This scan may create data of its own, and change or remove only what it made."
                    else
                        "This scan is read-only: walk use cases up to the step that would " +
                            "save, and note them as reached-to-commit."
                )
                appendLine()
                appendLine(opening)
            },
            liveBlocks = {
                listOf(
                    LiveBlock("Where you are", "On $here (address $url).", 1),
                    LiveBlock("Charter", charter.title, 2),
                    LiveBlock("The scan's ledger", ledger.view(), 10),
                )
            },
            // Once the atlas is full, the loop is pointed at the screens.
            isRead = { if (atlas.full) "screens" else null },
            skillNames = setOf("session-charters"),
        )
        // A use case still begun when the loop returns is closed as blocked, so it does not stay
        // open without a note.
        walk?.let {
            close(it, "blocked",
                "The session ended before the use case was noted.", null)
        }
        // The lists are copied, so the note keeps this session's items even after the next session
        // replaces them.
        ledger.session(SessionNote(charter.title, sessionCovered.toList(), sessionBugs.toList(), sessionQuestions.toList()))
        return end
    }

    /**
     * These three are reset at the start of every session and read only when it ends.
     */
    private var sessionBugs: MutableList<String> = mutableListOf()
    private var sessionCovered: MutableList<String> = mutableListOf()
    private var sessionQuestions: MutableList<String> = mutableListOf()
}
