package com.altatix.testpilot.agent.engineer

import com.altatix.ai.session.ToolArgs
import tools.jackson.databind.JsonNode

/** Lists the facts of a file and of the files it imports, at most 120 of them. */
internal suspend fun EngineerAgent.factsInFileAndImports(args: JsonNode): String {
    val file = ToolArgs.required(args, "file")
    // With no facts source the list is empty, so the reply reports zero.
    val items = facts?.around(listOf(file), 1)?.flatMap { it.facts } ?: emptyList()
    // The count covers every fact, not just the 120 listed; 150 facts yield 120 lines and "… 30
    // more".
    return "${items.size} facts in $file and what it imports.\n" +
        items.take(EngineerAgent.MAX_FACTS).joinToString("\n") {
            "- ${it.kind} ${it.file}:${it.line} \"${it.text}\"${it.detail?.let { " ($it)" }.orEmpty()}"
        } +
        (if (items.size > EngineerAgent.MAX_FACTS) "\n- … ${items.size - EngineerAgent.MAX_FACTS} more: code_facts on one imported file at a time" else "")
}
