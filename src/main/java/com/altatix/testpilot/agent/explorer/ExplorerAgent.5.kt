package com.altatix.testpilot.agent.explorer

import com.altatix.ai.session.SessionEnd
import com.altatix.ai.session.SessionRefusal
import com.altatix.automator.scan.AriaNode
import com.altatix.automator.scan.AriaOutline
import com.altatix.automator.web.ExplorePage
import com.altatix.automator.web.WebStep
import com.altatix.testpilot.agent.TestPilotAgent

class ExplorerAgent(
    private val page: ExplorePage,
    private val now: () -> Long = { System.currentTimeMillis() },
) : TestPilotAgent<ExplorerSession, SessionEnd> {
    private var url: String = ""
    private var tree: String = ""
    private var nodes: List<AriaNode> = emptyList()
    internal var walk: Walk? = null

    /**
     * Performs [step], records it and describes where it lands. A failed step returns its problem
     * without being recorded.
     */
    internal suspend fun step(step: WebStep, intent: String?): String {
        val result = page.perform(step)
        // A failed step is neither observed nor proved.
        result.problem?.let { return "FAILED: ${step.said()}: $it" }
        record(step, intent ?: step.said())
        // prove() runs after observe(), and the observed text is still what is returned.
        return observe(step, step.role, result).also { prove() }
    }

    /**
     * Checks the current page: is [text] shown, is a [role]+[name] element shown, or does the
     * address match [address]? During a walk, a miss is recorded together with what the screen
     * shows instead.
     */
    internal suspend fun verify(
        text: String?,
        role: String?,
        name: String?,
        address: String?,
        intent: String?,
    ): String {
        // Only the first matching form is checked. Text wins over role and name, which win over
        // address, so a role given without a name falls through to address.
        val checked: WebStep = when {
            text != null -> WebStep("see text", value = fill(text))
            role != null && name != null -> WebStep(action = "see", role = role, name = fill(name))
            address != null -> WebStep("url", value = address)
            else -> throw SessionRefusal("verify needs text, a role and name, or url.")
        }
        val result = page.perform(checked)
        // Re-read the page to keep the outline and address current.
        page.snapshot().let {
            // This read comes before the pass or miss branch, so found() and instead() describe
            // the page after the check rather than before it.
            tree = it.outline
            nodes = AriaOutline.parse(tree)
            // If pathOf gives null, the last known address is kept.
            url = pathOf(it.url) ?: url
        }
        if (result.problem == null) {
            record(checked, intent ?: checked.said())
            prove(found(checked))
            return "Shown: ${checked.said()}."
        }
        // Misses during a walk are recorded as failing, with what the screen shows instead.
        if (walk != null) {
            record(checked, intent ?: checked.said(), false)
            prove(instead(checked))
        }
        return "Not shown: ${checked.said()}: ${result.problem}"
    }

    /** What a verify step found when it passed. */
    private fun found(step: WebStep): String = when (step.action) {
        "see text" -> tree.lines()
            .firstOrNull { it.contains(step.value ?: "") }
            ?.trim()?.removePrefix("- ")
            ?: "\"${step.value}\""
        "see" -> "${step.role} \"${step.name}\""
        else -> "The address is $url"
    }

    /** What the screen shows in place of what a verify step missed. */
    private fun instead(step: WebStep): String = when (step.action) {
        "url" -> "The address is $url"
        "see" -> {
            val same = nodes
                .filter { it.role == step.role && it.name.isNotBlank() }
                .map { "${it.role} \"${it.name}\"" }
            // Lists stop at eight entries. With 11 matching buttons, eight are named and ", and 3
            // more" follows.
            if (same.isEmpty()) "No ${step.role} on the screen."
            else "The ${step.role}s on the screen: ${same.take(8).joinToString()}" +
                if (same.size > 8) ", and ${same.size - 8} more" else ""
        }
        else -> {
            val headings = nodes.filter { it.role == "heading" && it.name.isNotBlank() }.map { it.name }
            val actions = nodes
                .filter { it.role in AriaOutline.ACTIONABLE && it.name.isNotBlank() }
                .map { "${it.role} \"${it.name}\"" }
            // Empty parts are dropped, so headings or actions can appear alone, joined by ". "
            // only when both exist.
            listOfNotNull(
                if (headings.isEmpty()) null
                else "Headings: ${headings.take(8).joinToString { h -> "\"$h\"" }}" +
                    if (headings.size > 8) ", and ${headings.size - 8} more" else "",
                if (actions.isEmpty()) null
                else "To act on: ${actions.take(8).joinToString()}" +
                    if (actions.size > 8) ", and ${actions.size - 8} more" else "",
            ).joinToString(". ").ifEmpty { "Nothing named on the screen." }
        }
    }
}
