/*
 * Builds the read-only session tools an agent calls to inspect an app's source: reading a file by
 * declaration or by page, searching, screen outlines, facts from the syntax tree, and where links
 * and handlers lead. Each tool is a SessionTool whose run lambda reads its arguments through
 * ToolArgs and calls the injected reader, search function, CodeFacts or ScreenOutlines. It then
 * formats a plain-text answer that starts with a count. Input the tool cannot use is turned back
 * as a SessionRefusal message the agent can act on. Every tool is marked parallel and read-only.
 */
package com.altatix.testpilot.agent.code

import com.altatix.ai.session.SessionRefusal
import com.altatix.ai.session.SessionTool
import com.altatix.ai.session.ToolArgs
import com.altatix.testpilot.facts.CodeFacts
import com.altatix.testpilot.facts.ScreenOutlines
import com.altatix.testpilot.scenario.AppPage
import com.altatix.testpilot.scenario.RouteMatch
import dev.langchain4j.model.chat.request.json.JsonObjectSchema

/**
 * The tools the agent uses to read the app's code: files, a search, screen outlines,
 * facts read from the syntax tree, and where links and handlers lead.
 *
 * The pages are handed over to find the file a declared route belongs to.
 */
class CodeTools(
    private val read: suspend (String) -> String?,
    private val search: (suspend (String) -> List<String>)? = null,
    private val facts: CodeFacts? = null,
    private val outlines: ScreenOutlines? = null,
    private val pages: List<AppPage> = emptyList(),
    /** Called with every file the agent reads. */
    private val onRead: (String) -> Unit = {},
) {
    // The names the agent calls the tools by. MAX_FACTS caps the code_facts listing but not its
    // count: with 150 facts found, the header says 150, 120 are listed, and a last line says "… 30
    // more" and suggests asking per imported file.
    companion object {
        const val READ_CODE = "read_code"
        const val SEARCH_CODE = "search_code"
        const val SCREEN_OUTLINE = "screen_outline"
        const val CODE_FACTS = "code_facts"
        const val WHERE_DOES_IT_LEAD = "where_does_it_lead"

        /** The most facts one answer to `code_facts` lists. */
        private const val MAX_FACTS = 120
    }
    // Builds a new list on every call, in the order read_code, search_code (only when search is
    // set), screen_outline, code_facts, where_does_it_lead. The last three are listed even when
    // outlines or facts is null. With no outlines, screen_outline refuses, while
    // where_does_it_lead answers with 0 links. With no facts, code_facts answers with 0 facts. In
    // screen_outline, a given file wins over a route. A route is cut before '#' and then before
    // '?', so "/clients/42?tab=2#top" becomes "/clients/42" before RouteMatch.find looks it up
    // among pages. A route no page matches is refused the same way as a missing argument.
    fun all(): List<SessionTool> = buildList {
        // read_code refuses when read returns null, before onRead runs, so onRead only sees files
        // whose text was returned. When line is given, CodeReader.around is tried first. If it
        // yields null, the answer falls back to a page, the same as a call without line: offset
        // defaults to 1 and limit to CodeReader.PAGE. The run itself does no clamping of offset or
        // limit; those values go to CodeReader.lines as given.
        add(
            SessionTool(
                name = READ_CODE,
                description = "Read a file of the folder: the declaration holding a line (function, component, class), " +
                    "or a page of lines from an offset. Says which lines of how many it returned.",
                parameters = JsonObjectSchema.builder()
                    .addStringProperty("file", "The file, from the folder's root.")
                    .addIntegerProperty("line", "A line: its whole declaration is returned.")
                    .addIntegerProperty("offset", "Without line: the first line of the page, from 1.")
                    .addIntegerProperty("limit", "Lines in the page, up to 360.")
                    .required("file")
                    .build(),
                parallel = true, readOnly = true,
                run = { args ->
                    val file = ToolArgs.required(args, "file")
                    val text = read(file)
                        ?: throw SessionRefusal("$file cannot be read: give a path from the folder's root.")
                    onRead(file)
                    val around = ToolArgs.int(args, "line")?.let { CodeReader.around(file, text, it) }
                    around ?: CodeReader.lines(
                        file, text,
                        ToolArgs.int(args, "offset") ?: 1,
                        ToolArgs.int(args, "limit") ?: CodeReader.PAGE,
                    )
                },
            ),
        )
        // search_code exists only when a search function was passed. Its hits are listed in the
        // order search returns them, one per line, after the count. With no hits the answer is
        // only "Found 0 places." and a line break.
        search?.let { find ->
            add(SessionTool(
                name = SEARCH_CODE,
                description = "Search the folder's code for words or a name: matching places as file:line with their line.",
                parameters = JsonObjectSchema.builder()
                    .addStringProperty("query", "Words or a symbol's name.")
                    .required("query")
                    .build(),
                parallel = true, readOnly = true,
                run = { args ->
                    val hits = find(ToolArgs.required(args, "query"))
                    "Found ${hits.size} places.\n" + hits.joinToString("\n")
                },
            ))
        }
        // The screen-shaped answer: what the code says this screen can show,
        // derived from its syntax tree and from the imports it follows.
        add(SessionTool(
            name = SCREEN_OUTLINE,
            description = "What a screen's code can render, from its syntax tree (the file and what it imports): elements by role and fixed text, what each is shown on, where handlers lead, states returned early, requests. By route or file.",
            parameters = JsonObjectSchema.builder()
                .addStringProperty("route", "A route or a path of the app: /clients/42.")
                .addStringProperty("file", "Or the file.")
                .build(),
            parallel = true, readOnly = true,
            run = { args ->
                val file = ToolArgs.text(args, "file")
                    ?: ToolArgs.text(args, "route")?.let { route ->
                        RouteMatch.find(route.substringBefore('#').substringBefore('?'), pages)?.file
                    }
                    ?: throw SessionRefusal("Give a route the code declares, or a file.")
                val outline = outlines?.around(file)
                if (outline == null) throw SessionRefusal("The code's outlines are not available here.")
                "Outline of $file: ${outline.nodes.size} elements, " +
                    "${outline.states.size} states, ${outline.calls.size} requests.\n" +
                    outline.lines()
            },
        ))
        // Fixed text, test ids, form fields with their rules, schema rules with
        // their messages: read from the syntax tree of the file and one hop of imports.
        add(SessionTool(
            name = CODE_FACTS,
            description = "A file's facts read from its syntax tree: fixed text, test ids, form fields with their rules, schema rules and their messages, guards.",
            parameters = JsonObjectSchema.builder().addStringProperty("file", "The file.").required("file").build(),
            parallel = true, readOnly = true,
            run = { args ->
                val file = ToolArgs.required(args, "file")
                val found = facts?.around(listOf(file), depth = 1)?.flatMap { it.facts } ?: emptyList()
                "${found.size} facts in $file and what it imports.\n" +
                    found.take(MAX_FACTS).joinToString("\n") { fact ->
                        val detail = fact.detail?.let { " ($it)" } ?: ""
                        "- ${fact.kind} ${fact.file}:${fact.line} \"${fact.text}\"$detail"
                    } +
                    (if (found.size > MAX_FACTS) "\n- … ${found.size - MAX_FACTS} more: code_facts on one imported file at a time" else "")
            },
        ))
        // Where a point leads, when the syntax tree says it: the elements of the
        // outline that lead somewhere or open something.
        add(SessionTool(
            name = WHERE_DOES_IT_LEAD,
            description = "Where a file's links and handlers lead, and the states they set, from its syntax tree.",
            parameters = JsonObjectSchema.builder().addStringProperty("file", "The file.").required("file").build(),
            parallel = true, readOnly = true,
            run = { args ->
                val file = ToolArgs.required(args, "file")
                val nodes = outlines?.around(file)?.nodes.orEmpty()
                    .filter { it.leadsTo != null || it.opens != null}
                "${nodes.size} links and handlers in $file and what it imports.\n" +
                    nodes.joinToString("\n") { "- " + it.said() }
            },
        ))

    }
}
