// Replacement for the maker's com.altatix.ai.session.SessionSkill and SkillFiles: written from this project's callers.
package com.altatix.ai.session

/**
 * A skill a session may read: its [id], one line on when it helps, its [text], and the frameworks it is
 * for (empty: any).
 */
class SessionSkill(val id: String, val description: String, val text: String, val frameworks: Set<String>) {
    /** Whether the skill is for any app, or for one of [frameworks]. */
    fun fits(frameworks: Set<String>): Boolean =
        this.frameworks.isEmpty() || frameworks.any { given -> this.frameworks.any { plain(it) == plain(given) } }

    private fun plain(name: String) = name.lowercase().filter { it.isLetterOrDigit() }
}

/** Loads skills from resources. */
object SkillFiles {
    /**
     * Reads `<folder>/<id>.md` for each of [ids]: a header between `---` lines with `description:` and,
     * optionally, `frameworks:` (comma-separated), then the skill's text. A missing file is left out.
     */
    fun load(folder: String, ids: List<String>, loader: ClassLoader): List<SessionSkill> = ids.mapNotNull { id ->
        val text = loader.getResource("$folder/$id.md")?.readText() ?: return@mapNotNull null
        val lines = text.lines()
        val end = if (lines.firstOrNull()?.trim() == "---") lines.drop(1).indexOfFirst { it.trim() == "---" } + 1 else 0
        val header = lines.subList(if (end > 0) 1 else 0, end).associate { it.substringBefore(':').trim() to it.substringAfter(':').trim() }
        SessionSkill(
            id,
            header["description"] ?: id,
            lines.drop(if (end > 0) end + 1 else 0).joinToString("\n").trim(),
            header["frameworks"]?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.toSet() ?: emptySet(),
        )
    }
}
