package com.altatix.testpilot.project

import java.nio.file.Path

/**
 * Where one project's files live, under [data], with an `explores` folder of its own below it.
 * Every segment from a caller is checked first, so none of it can step out of [data].
 */
class ProjectFolders(private val data: Path) {

    /** The folder of one project. */
    fun of(project: String): Path = data.resolve("projects").resolve(safe(project))

    /** The folder that holds a project's explorations. */
    fun explores(project: String): Path = of(project).resolve("explores")

    /** One exploration, under its project. */
    fun explore(project: String, explore: String): Path = explores(project).resolve(safe(explore))

    /**
     * Every id passes through here before it becomes a path segment, so no caller's text reaches
     * the file system unchecked.
     */
    private fun safe(id: String): String {
        require(ID.matches(id)) { "An id is letters, digits and dashes." }
        return id
    }

    companion object {
        /**
         * `matches` needs the whole id to fit, so no slash or dot gets through and `..` cannot
         * climb out. An empty or 65-character id throws.
         */
        val ID = Regex("[A-Za-z0-9-]{1,64}")
    }
}
