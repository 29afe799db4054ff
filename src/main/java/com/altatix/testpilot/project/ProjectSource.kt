package com.altatix.testpilot.project

import com.altatix.testpilot.scenario.ApiEndpoint
import com.altatix.testpilot.scenario.AppPage
import com.altatix.testpilot.scenario.AppSource

/**
 * The source of one project: the app underneath narrowed to the project's `path`, so its endpoints
 * and pages are only the ones inside it. Reading and origins are passed through as they stand.
 */
class ProjectSource(private val source: AppSource, private val path: String) : AppSource {

    override val root: String? get() = source.root

    override suspend fun endpoints(): List<ApiEndpoint> = source.endpoints().filter { inside(it.file) }

    override suspend fun pages(): List<AppPage> = source.pages().filter { inside(it.file) }

    /**
     * Reads are not narrowed, so a file outside the project can still be read by name.
     */
    override suspend fun read(file: String): String? = source.read(file)

    override suspend fun origins(): List<String> = source.origins()

    /** Whether a file is under this project. */
    fun inside(file: String): Boolean = Companion.inside(path, file)

    companion object {
        /** Whether [file] is under [path] — the whole app counts when `path` is the root. */
        fun inside(path: String, file: String): Boolean {
            val scope = path.trim('/')
            // The slash after scope keeps siblings out. Path "/web/" becomes "web", which takes
            // "web" and "web/a.ts" but not "webapp/a.ts".
            return scope.isEmpty() || file == scope || file.startsWith("$scope/")
        }
    }
}
