package com.altatix.testpilot.agent.explorer

import com.altatix.ai.session.SessionEnd
import com.altatix.ai.session.SessionRefusal
import com.altatix.automator.scan.ScanConfig
import com.altatix.automator.scan.ScanEvent
import com.altatix.automator.scan.ScanPaths
import com.altatix.automator.scan.ScreenFailed
import com.altatix.automator.web.ExplorePage
import com.altatix.automator.web.WebStep
import com.altatix.testpilot.agent.TestPilotAgent
import kotlinx.coroutines.delay

class ExplorerAgent(
    private val page: ExplorePage,
    private val config: ScanConfig,
    private val emit: suspend (ScanEvent) -> Unit,
    private val token: String,
    private val retryDelayMs: Long
) : TestPilotAgent<ExplorerSession, SessionEnd> {
    private var url: String = config.origin + "/"
    private var typedOwn: Boolean = false

    /**
     * Open a page by its link, as typed by the agent. This is not a click
     * on the app; `click` presses the links and buttons on the page.
     *
     * The only addresses it will take are the app's own pages. A link that
     * leaves this site, opens a file or signs out is turned away before
     * anything loads.
     */
    suspend fun open(path: String, intent: String?): String {
        // A null result means the path was refused, and nothing is loaded.
        val to = ScanPaths.follow(config.origin, "/", path.trim())
            ?: throw SessionRefusal("$path is not a page of this app (another site, a file, or a sign-out).")
        val step = WebStep(action = "navigate", value = to)
        var outcome = page.perform(step)
        // A page that does not open is tried again up to twice, with a
        // doubling delay, before being held as one that would not open.
        var tries = 1
        while (outcome.problem != null && tries <= 2) {
            // The wait doubles for each retry. With retryDelayMs of 500, the second try comes
            // after 500 ms and the third after 1000 ms, so a page that keeps failing ends with
            // tries at 3.
            delay(retryDelayMs shl (tries - 1))
            outcome = page.perform(step)
            tries++
        }
        outcome.problem?.let {
            emit(ScreenFailed(to, "$it (tried $tries times)"))
            return "FAILED: opening $to, tried $tries times: $it. " +
                "It is kept as a screen that would not open; go on elsewhere."
        }
        // Only a step that worked is recorded and observed; a failed open leaves no step behind.
        record(step, intent ?: "Open $to")
        val said = observe(step, null, outcome)
        prove()
        return said
    }

    /**
     * Click one element on the current page, once it has been checked as
     * safe to press.
     */
    suspend fun click(role: String, name: String, intent: String?): String {
        val element = one(role, name)
        // A refusal is thrown before perform, so a refused element is never pressed.
        val objection = SafeClick.click(role, name, element, config.origin, url, codeOpens(name))
        if (objection != null) throw SessionRefusal(objection)
        val step = WebStep(action = "click", role = role, name = name)
        val outcome = page.perform(step)
        // Unlike open, a failed click is not retried and emits no ScreenFailed.
        outcome.problem?.let { return "FAILED: ${step.said()}: $it" }
        record(step, intent ?: step.said())
        val said = observe(step, role, outcome)
        prove()
        return said
    }

    /**
     * Type into a field, and nothing more; nothing is submitted. Typing the
     * agent's own token is noted.
     */
    suspend fun type(role: String, name: String, text: String, intent: String?): String {
        if (role !in FIELDS) {
            throw SessionRefusal("type goes into a field (${FIELDS.joinToString()}); a $role is not one.")
        }
        val value = fill(text)
        val step = WebStep(action = "fill", role = role, name = name, value = value)
        val outcome = page.perform(step)
        outcome.problem?.let { return "FAILED: ${step.said()}: $it" }
        // This checks the filled value, not the raw text. It is set only after the fill worked, so
        // a failed fill never marks the token as typed.
        if (value.contains(token)) typedOwn = true
        record(step, intent ?: "Type into $name")
        prove()
        return "Typed \"$value\" into $role \"$name\". Nothing was sent."
    }

    companion object {
        /** Where text goes, and only there. Never a button. */
        private val FIELDS = setOf("textbox", "searchbox", "combobox")
    }
}
