package com.altatix.testpilot.agent.explorer

import com.altatix.ai.session.SessionEnd
import com.altatix.ai.session.SessionRefusal
import com.altatix.automator.scan.ScanConfig
import com.altatix.automator.web.ExploreMove
import com.altatix.automator.web.ExplorePage
import com.altatix.automator.web.PageElement
import com.altatix.automator.web.WebStep
import com.altatix.testpilot.agent.TestPilotAgent
import com.altatix.testpilot.agent.webexplore.CoverageLedger

/**
 * Explore by doing: a session drives a real browser and asks what each screen
 * offers. A role-and-name action is matched to exactly one element on the page,
 * refused when blocked before anything executes, and then observed.
 */
class ExplorerAgent(
    private val page: ExplorePage,
    private val config: ScanConfig,
    private val ledger: CoverageLedger,
    private val token: String,
) : TestPilotAgent<ExplorerSession, SessionEnd> {
    override val name: String
        get() = "Explorer"
    private var typedOwn = false // fill since the last successful click
    private var walk: Walk? = null
    private var target: String? = null

    private suspend fun commit(
        role: String,
        name: String,
        intent: String?,
    ): String {
        // Zero or several matches are refused here, so the block check and the click only ever see
        // a single element.
        val target = one(role, name)
        // A click SafeClick blocks is refused; without leave to create, the
        // refusal is also noted on the current walk's use case.
        SafeClick.commit(name, target, token, typedOwn, config.mayCreate)?.let { block ->
            if (!config.mayCreate) {
                walk?.let { w ->
                    ledger.update(w.id) { u ->
                        u.copy(
                            activities =
                                u.activities.copy(
                                    refused = u.activities.refused + 1,
                                ),
                        )
                    }
                }
            }
            // The ledger update runs before the throw, so the refused count survives the refusal.
            throw SessionRefusal(block)
        }
        val step = WebStep(verb = "click", role = role, subject = name)
        val hit = page.permitted(step)
        // A rejected click is reported as text rather than thrown, so nothing is recorded or
        // observed and the fill guard stays set.
        hit.problem?.let { return "FAILED: ${step.said()}: $it" }
        // A failed click returns above, so the fill guard lifts only once the
        // click went through.
        typedOwn = false
        // A successful click closes the walk's current activity: it joins completed, and the
        // in-flight marker and its start time are cleared.
        walk?.let { w ->
            ledger.update(w.id) { u ->
                u.copy(
                    activities =
                        u.activities.copy(
                            completed =
                                u.activities.completed +
                                    u.activities.current,
                            inFlight = null,
                            inFlightStarted = null,
                        ),
                )
            }
        }
        // Recording comes before observe, and prove runs last on the success path.
        record(step, intent ?: step.said())
        val said = observe(step, role, hit)
        prove()
        return said
    }

    private suspend fun move(
        move: ExploreMove,
        intent: String?,
    ): String {
        val hit = page.explore(move)
        // A failed move likewise records nothing and skips observe and prove.
        hit.problem?.let { return "FAILED: ${move.said()}: $it" }
        // Checkbox toggles are recorded as clicks.
        if (move.action == "check" || move.action == "uncheck") {
            record(
                WebStep(verb = "click", role = move.role, subject = move.name),
                intent ?: move.said(),
            )
        }
        // Back, forward and reload are observed as a navigation to "/" flagged navigated; every
        // other move is observed as a click on its role and name.
        val back = move.action in setOf("back", "forward", "reload")
        val step = if (back) WebStep("navigate", url = "/") else WebStep("click", move.role, move.name)
        val said = observe(step, move.role, hit, navigated = back, moved = move.said())
        prove()
        return said
    }

    private suspend fun one(
        role: String,
        name: String,
    ): PageElement {
        val found = page.target(role, name)
        // Matching is exact on role and name; duplicates are refused rather than picking one.
        return when (found.size) {
            0 ->
                throw SessionRefusal(
                    "No $role named exactly \"$name\" on the page now: copy a role and name from the last look.",
                )

            1 -> found.single()

            else ->
                throw SessionRefusal(
                    "${found.size} elements are $role \"$name\": the engine acts on one only. " +
                        "Open the row or region first, or choose another.",
                )
        }
    }

    private data class Walk(
        val id: String,
        val goal: String,
        var visits: Int = 0,
        var stalls: Int = 0,
        var lastKey: String? = null,
    )
}
