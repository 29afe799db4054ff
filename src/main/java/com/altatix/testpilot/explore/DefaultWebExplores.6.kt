package com.altatix.testpilot.explore

import com.altatix.client.response.TestProjectResponse
import com.altatix.client.response.TestScreenLinkResponse
import com.altatix.client.response.TestScreenResponse
import com.altatix.client.response.TestSetupResponse
import com.altatix.testpilot.facts.CodeFacts
import com.altatix.testpilot.facts.FactSheet
import com.altatix.testpilot.facts.FileFacts
import com.altatix.testpilot.plan.PlanBrief
import com.altatix.testpilot.plan.PlanSources
import com.altatix.testpilot.project.within
import com.altatix.testpilot.scenario.ApiContract
import com.altatix.testpilot.scenario.ApiEndpoint
import com.altatix.testpilot.scenario.AppSource
import com.altatix.testpilot.scenario.SourceExcerpt
import com.altatix.testpilot.setup.ProjectSetup

class DefaultWebExplores(
    private val setup: ProjectSetup,
    private val source: AppSource? = null,
    private val facts: CodeFacts? = null,
) : WebExplores {

    companion object

    /** Build the enriched [PlanBrief] a plan generator needs, from the discovered pages/links. */
    private suspend fun brief(
        owner: TestProjectResponse,
        origin: String,
        pages: List<TestScreenResponse>,
        links: List<TestScreenLinkResponse>,
        kept: TestSetupResponse,
    ): PlanBrief {
        val scoped = source?.within(owner.path)
        // Endpoint discovery failures are swallowed, so the brief is still built from an empty
        // endpoint list.
        val found = runCatching { scoped?.endpoints() ?: emptyList() }.getOrDefault(emptyList())
        // A failed contract lookup counts as no contract, and the discovered endpoints are used as
        // they are.
        val contract = runCatching { setup.contract(owner.id) }.getOrNull()
        val endpoints = contract?.with(found) ?: found
        val sources = PlanSources.files(pages, endpoints)
        val excerpted = scoped?.let {
            PlanSources.excerpts(sources, it::read)
        } ?: emptyList()
        val seeded = kept.context.mapNotNull {
            // Context files are read from the unscoped source, so they may lie outside the project
            // path; unreadable files are dropped.
            val text = source?.read(it) ?: return@mapNotNull null
            SourceExcerpt(path = it, startLine = 1, endLine = text.lines().size, text = text)
        }
        // fall back to the endpoint files when no source files were picked for the pages
        val files = sources.keys.ifEmpty {
            // This is capped at 12 distinct files, to bound the fact lookup.
            endpoints.map { it.file }.distinct().take(12)
        }
        val factSheet: List<FileFacts> = facts?.around(files) ?: emptyList()
        // expose the declared contract's per-operation semantics to the planner
        val semantics = contract?.let { c ->
            endpoints.mapNotNull { e -> c.of(e)?.let { "${e.method.uppercase()} ${e.path}" to it } }.toMap()
        } ?: emptyMap()
        return PlanBrief(
            url = origin,
            api = kept.api,
            screens = pages,
            links = links,
            endpoints = endpoints,
            sources = excerpted,
            context = seeded,
            facts = FactSheet(factSheet.flatMap { it.facts }),
            fileHashes = factSheet.associate { it.file to it.hash },
            contractSource = contract?.source,
            semantics = semantics,
            root = owner.root,
        )
    }
}
