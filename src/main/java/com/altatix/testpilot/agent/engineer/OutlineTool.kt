/*
 * Answers a tool call with the code outline around one file, picked directly or through a declared
 * route.
 */
package com.altatix.testpilot.agent.engineer

import com.altatix.ai.session.SessionRefusal
import com.altatix.ai.session.ToolArgs
import com.altatix.testpilot.scenario.RouteMatch
import tools.jackson.databind.JsonNode

internal suspend fun EngineerAgent.outline(args: JsonNode): String {
    // An explicit file wins; a route like /orders/7?tab=2#top is cut to /orders/7 before
    // RouteMatch seeks it in pages.
    val file = ToolArgs.text(args, "file")
        ?: ToolArgs.text(args, "route")
            ?.substringBefore('#')?.substringBefore('?')
            ?.let { RouteMatch.find(it, pages)?.file }
        ?: throw SessionRefusal("Give a route the code declares, or a file.")
    val board = outlines
        ?: throw SessionRefusal("The code's outlines are not available here.")
    // A file the outlines lack gets the same refusal as having no outlines.
    val view = board.around(file) ?: throw SessionRefusal(
        "The code's outlines are not available here.",
    )
    return buildString {
        append("Outline of ").append(file)
            .append(": ").append(view.nodes.size).append(" elements, ")
            .append(view.states.size).append(" states, ")
            .append(view.calls.size).appendLine(" requests.")
        append(view.lines())
    }
}
