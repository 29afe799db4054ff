package com.altatix.testpilot.agent.explorer

import com.altatix.ai.session.SessionEnd
import com.altatix.ai.session.SessionRefusal
import com.altatix.automator.scan.AriaNode
import com.altatix.automator.scan.ScanConfig
import com.altatix.automator.scan.ScreenRequest
import com.altatix.automator.scan.UseCaseCoverage
import com.altatix.automator.scan.UseCaseStep
import com.altatix.automator.web.ExplorePage
import com.altatix.automator.web.WebStep
import com.altatix.testpilot.agent.TestPilotAgent
import com.altatix.testpilot.agent.screen.ScreenAtlas
import com.altatix.testpilot.agent.screen.ScreenKeys
import com.altatix.testpilot.agent.webexplore.CoverageLedger
import com.altatix.testpilot.facts.ScreenAlignment
import com.altatix.testpilot.facts.ScreenOutlines
import com.altatix.testpilot.scenario.AppPage
import com.altatix.testpilot.scenario.RouteMatch

class ExplorerAgent(
    private val page: ExplorePage,
    private val config: ScanConfig,
    private val pages: List<AppPage>,
    internal val ledger: CoverageLedger,
    /** The run's `{run}` value: noted steps keep it symbolic, not literal. */
    private val token: String,
    /** The SUT outlines; without them no screen is aligned. */
    private val outlines: ScreenOutlines? = null,
    private val atlas: ScreenAtlas,
    private val now: () -> Long = System::currentTimeMillis,
) : TestPilotAgent<ExplorerSession, SessionEnd> {

    private lateinit var url: String
    private lateinit var nodes: List<AriaNode>
    internal lateinit var here: String
    private lateinit var hereSteps: List<WebStep>

    internal var walk: Walk? = null
    private var target: String? = null

    /** The current screen aligned to its outline, or null without outlines. */
    private var alignment: ScreenAlignment? = null

    /** What THIS session walked and noted — the session's contribution. */
    private var sessionCovered = mutableListOf<String>()

    /** Aligns the current screen to its outline; null without outlines or a known
     *  route. Outline elements the atlas has already seen are dropped from the misses. */
    private suspend fun map(): ScreenAlignment? {
        val sut = outlines ?: return null.also { alignment = null }
        // The query is dropped so route matching sees only the path.
        val path = ScreenKeys.page(url).substringBefore('?')
        val route = RouteMatch.find(path, pages)
        if (route == null) { alignment = null; return null }
        val template = ScreenKeys.template(url, pages)
        val outline = atlas.outline(template) { sut.forPath(route) }
        // If reading the page elements fails, alignment still runs on the aria nodes alone.
        val aligned = ScreenAlignment.of(nodes, runCatching { page.elements() }.getOrDefault(emptyList()), outline)
        val seen = atlas.saw(template, aligned.matched.map { it.code })
        // The stored alignment keeps only misses the atlas had not seen before.
        alignment = aligned.copy(missing = aligned.missing.filter { it !in seen })
        return alignment
    }

    /** Whether a matched element called [name] opens or leads somewhere, or the
     *  atlas knows it to open something. */
    private fun codeOpens(name: String): Boolean =
        alignment?.matched?.any { it.name == name && (it.code.opens != null || it.code.leadsTo != null) } == true ||
            atlas.opens(name)

    internal fun begin(title: String, persona: String): String {
        // Only one walk may be open at a time.
        walk?.let { throw SessionRefusal("${it.id} is still being walked: note_use_case first.") }
        // A preset target is used once and cleared, so the next begin adds a fresh ledger entry,
        // whose id the ledger returns.
        val id = target?.also { target = null }
            ?: ledger.add(UseCaseCoverage(id = "", title = title, kind = "qa", given = persona, from = here))
        // The walk keeps the steps that reached the current screen; close writes them back as its
        // start steps.
        walk = Walk(id, now(), hereSteps)
        // The persona is set here too, because a preset target may already have a different one.
        ledger.update(id) { use -> use.copy(given = persona, coveredFrom = coveredFrom(use, here)) }
        return "Walking $id \"$title\" from $here. Its steps are recorded from now; end it with note_use_case."
    }

    /** Ends the open walk with what was observed. A walked use case needs at least
     *  one passed check among its steps. */
    internal fun note(observed: String, state: String, why: String): String {
        val open = walk ?: throw SessionRefusal("No use case is being walked: begin_use_case first.")
        // Only the "walked" state needs a passed check step; any other state can be noted without
        // one.
        if (state == "walked" && open.steps.none { it.step.action in WebStep.CHECKS && it.passed }) {
            throw SessionRefusal("A walked use case ends with what it shows checked: verify the outcome first, then note it.")
        }
        close(open, state, why, observed = observed)
        // Runs after close, so the title is read from the updated ledger entry.
        sessionCovered.add("${open.id} ${ledger.useCase(open.id)?.title}")
        return "Noted ${open.id} as $state with ${open.steps.size} steps."
    }

    /** Writes the walk's start steps and outcome to the ledger, records its time
     *  window and clears the walk. */
    private fun close(open: Walk, state: String, why: String, observed: String) {
        val start = open.start.map {
            UseCaseStep("Start where it starts", step = general(it))
        }
        ledger.update(open.id) { use ->
            use.copy(
                state = state,
                directive = use.directive ?: why,
                observed = observed,
                coveredFrom = coveredFrom(use, open.from),
                steps = use.steps.firstVerified(open.steps, open.start) + start,
                calls = use.calls + open.requests,
            )
        }
        ledger.window(open.id, open.from, now())
        // Clearing the walk is what lets the next begin proceed.
        walk = null
    }

    /** Adds a step to the open walk, if there is one. */
    private fun record(step: WebStep, intent: String, passed: Boolean = true) {
        walk?.steps?.add(UseCaseStep(intent, step = general(step), passed = passed))
    }

    /** Gives the walk's last step, unless it already has one, a picture, the
     *  current screen and what was seen. A picture that could not be taken is
     *  left out. */
    private suspend fun prove(saw: String? = null) {
        val open = walk ?: return
        // Returns on an empty walk or when the last step already has a picture.
        val at = open.steps.lastIndex.takeIf { it >= 0 && open.steps[it].picture == null } ?: return
        // The step number is one-based and zero-padded, e.g. index 2 gives "step-03.jpg".
        val path = "use-cases/${folder(open.id)}/step-%02d.jpg".format(at + 1)
        // Null when the picture could not be taken, so no path is stored.
        val picture = path.takeIf { page.picture(config.folder.resolve(it)) != null }
        open.steps[at] = open.steps[at].copy(picture = picture, here = here, saw = saw?.general())
    }

    /** Replaces the run's value with `{run}`. */
    private fun String.general() = replace(token, "{run}")

    internal fun String.fill() = replace("{run}", token)

    /** Logs every request the page served in the ledger and, during a walk, with the walk. */
    private fun seen(requests: List<ScreenRequest>) {
        // Requests go to the ledger even when no walk is open.
        requests.forEach { ledger.called(it.method, it.path, it.status, "page") }
        walk?.requests?.addAll(requests)
    }

    /** The step with the run's value made symbolic in its name, value and test id. */
    private fun WebStep.general() = copy(
        name = name.generalBack(), value = value.generalBack(), testId = testId.generalBack())
}
