/*
 * Gathers guard facts and role states from the distinct files behind the agent's pages, then
 * prints a count line followed by every guard bullet and then every role bullet.
 */
package com.altatix.testpilot.agent.engineer

import tools.jackson.databind.JsonNode

/** Lists the guards and role checks found in the files of up to 80 pages. */
internal suspend fun EngineerAgent.guardsAndRoles(args: JsonNode): String {
    // Removing duplicates before the cap means the limit counts distinct files, not pages.
    val files = pages.map { it.file }.distinct().take(EngineerAgent.GUARD_FILES)
    // Missing facts for a file add nothing instead of failing.
    val guards =
        files.flatMap { f ->
            facts?.of(f)?.facts?.filter { it.kind == "guard" } ?: emptyList()
        }
    val roles =
        files.flatMap { f ->
            outlines?.of(f)?.states?.filter { it.kind == "role" } ?: emptyList()
        }
    return "${guards.size} guards and ${roles.size} role checks.\n" +
        (
            guards.map { "- guard ${it.file}:${it.line} ${it.text}${it.detail?.let { d -> " ($d)" }.orEmpty()}" } +
                roles.map { "- ${it.said()}" }
        ).joinToString("\n")
}
