package com.altatix.testpilot.explore

import com.altatix.automator.scan.ScanPaths
import com.altatix.automator.scan.ScannedScreen
import com.altatix.client.request.TestWebStep
import com.altatix.client.response.TestScreenAction
import com.altatix.client.response.TestScreenCall
import com.altatix.client.response.TestScreenResponse
import com.altatix.testpilot.facts.CodeFacts
import com.altatix.testpilot.facts.FactSheet
import com.altatix.testpilot.plan.PlanBrief
import com.altatix.testpilot.scenario.AppPage
import com.altatix.testpilot.scenario.AppSource
import com.altatix.testpilot.scenario.RouteMatch
import com.altatix.testpilot.scenario.SourceExcerpt

class DefaultWebExplores(
    private val source: AppSource? = null,
    private val facts: CodeFacts? = null,
) : WebExplores {
    companion object

    /**
     * Reads the files a tester names and folds them, with their facts, into
     * [brief]. Unreadable files and those past the first 30 are named; the rest
     * are shown as excerpts.
     */
    private suspend fun attach(brief: PlanBrief, files: List<String>): PlanBrief {
        // Names are trimmed and lose a leading "@". Blank names are dropped and duplicates
        // collapse, so " @a.kt" and "a.kt" are read once.
        val wanted = files.map { it.trim().removePrefix("@") }.filter { it.isNotEmpty() }.distinct()
        // With nothing to attach, the brief keeps its earlier shown and unread lists.
        if (wanted.isEmpty()) return brief
        // Only the first 30 files are read; a failed read counts as unreadable.
        val shownRaw = wanted.take(30).map { it to runCatching { source?.read(it) }.getOrNull() }
        // The excerpt spans line 1 to the line count. For "a\nb" that is 1..2.
        val shown = shownRaw.mapNotNull { (file, content) ->
            content?.let { SourceExcerpt(file, 1, it.lines().size, it) }
        }
        // Null content marks a file as unreadable. Without a source, every file lands here.
        val unread = shownRaw.filter { it.second == null }.map {
            "${it.first} (not readable: not a file of this folder, or over the 400 KB a file may be)"
        } + wanted.drop(30).map {
            "$it (more than 30 files were attached at once; it is shown when attached with fewer)"
        }
        // Facts come only from files that were actually read.
        val attachedFacts = facts?.around(shown.map { it.file }) ?: emptyList()
        // Facts are merged without duplicates. Shown and unread replace the brief's previous
        // lists.
        return brief.copy(
            facts = FactSheet((brief.facts.facts + attachedFacts.flatMap { it.facts }).distinct()),
            sources = brief.sources + attachedFacts.associate { it.file to it.hash },
            shown = shown,
            unread = unread,
        )
    }

    /** Builds the response for one scanned screen: where it lives, what acts on it, what it calls. */
    fun screen(index: Int, screen: ScannedScreen, origin: String, pages: List<AppPage>): TestScreenResponse =
        TestScreenResponse(
            index = index,
            path = screen.path,
            title = screen.title,
            heading = screen.heading,
            actions = screen.actions.map { a -> TestScreenAction(a.role, a.name, a.url?.let { ScanPaths.follow(origin, screen.path, it) }) },
            calls = screen.requests.map { r -> TestScreenCall(r.method, r.path, r.status) },
            depth = screen.depth,
            status = screen.status,
            code = RouteMatch.find(screen.path, pages)?.let { "${it.file}:${it.line}" },
            reachedBy = screen.reachedBy.map { a -> TestWebStep(a.action, a.role, a.name, a.value, testId = a.testId) },
        )

}
