// Replacement for the maker's com.altatix.ai.session.FileTools: written from this project's callers.
package com.altatix.ai.session

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.nio.file.FileSystems
import java.nio.file.Path

/**
 * The tools that read a folder's code: `glob` finds files by pattern, `grep` finds lines by a regular
 * expression, `read_file` reads a file with its line numbers from any line. [files] lists the folder's
 * files (relative paths), [read] reads one (null: cannot be read), [onRead] hears each file read whole
 * by `read_file`, and [truncated] says whether the file list was cut short.
 */
class FileTools(
    private val files: suspend () -> List<String>,
    private val read: suspend (String) -> String?,
    private val onRead: suspend (String, String) -> Unit = { _, _ -> },
    private val truncated: suspend () -> Boolean = { false },
) {
    /** The three tools. */
    fun all(): List<SessionTool> = listOf(glob(), grep(), readFile())

    private suspend fun listed(pattern: String?): List<String> {
        val all = files()
        if (pattern.isNullOrBlank()) return all
        val matcher = FileSystems.getDefault().getPathMatcher("glob:$pattern")
        return all.filter { file ->
            val path = Path.of(file)
            matcher.matches(path) || (!pattern.contains('/') && path.fileName?.let { matcher.matches(it) } == true)
        }
    }

    private suspend fun cut() = if (truncated()) "\n(The folder's file list is cut short: some files are not listed.)" else ""

    private fun glob() = SessionTool(
        "glob",
        "Find the folder's files by a glob pattern (src/**/*.ts, *.kt); without a pattern, every file.",
        JsonObjectSchema.builder().addStringProperty("pattern", "The glob pattern, from the folder's root.").build(),
        readOnly = true, parallel = true,
    ) { args ->
        val found = listed(ToolArgs.text(args, "pattern"))
        "${found.size} files.\n" + found.take(MAX_FILES).joinToString("\n") +
            (if (found.size > MAX_FILES) "\n… ${found.size - MAX_FILES} more: narrow the pattern." else "") + cut()
    }

    private fun grep() = SessionTool(
        "grep",
        "Find lines matching a regular expression in the folder's files (optionally only those a glob pattern names): file:line and the line.",
        JsonObjectSchema.builder().addStringProperty("regex", "The regular expression.")
            .addStringProperty("pattern", "A glob pattern the files must match (optional).").required("regex").build(),
        readOnly = true, parallel = true,
    ) { args ->
        val regex = runCatching { Regex(ToolArgs.required(args, "regex")) }
            .getOrElse { if (it is SessionRefusal) throw it else throw SessionRefusal("Not a regular expression: ${it.message}") }
        val hits = mutableListOf<String>()
        for (file in listed(ToolArgs.text(args, "pattern"))) {
            val text = read(file) ?: continue
            text.lineSequence().forEachIndexed { i, line -> if (regex.containsMatchIn(line)) hits += "$file:${i + 1}: ${line.trim().take(200)}" }
            if (hits.size > MAX_HITS) break
        }
        "${hits.size.coerceAtMost(MAX_HITS)} matching lines.\n" + hits.take(MAX_HITS).joinToString("\n") +
            (if (hits.size > MAX_HITS) "\n… more: narrow the expression or the pattern." else "") + cut()
    }

    private fun readFile() = SessionTool(
        "read_file",
        "Read a file of the folder with its line numbers, from a line on (offset) and up to limit lines.",
        JsonObjectSchema.builder().addStringProperty("file", "The file, from the folder's root.")
            .addIntegerProperty("offset", "The first line, from 1.").addIntegerProperty("limit", "Lines to read, up to 400.")
            .required("file").build(),
        readOnly = true, parallel = true,
    ) { args ->
        val file = ToolArgs.required(args, "file")
        val text = read(file) ?: throw SessionRefusal("$file cannot be read: use glob to find its path.")
        onRead(file, text)
        val lines = text.lines()
        val from = (ToolArgs.int(args, "offset") ?: 1).coerceIn(1, maxOf(1, lines.size))
        val limit = (ToolArgs.int(args, "limit") ?: 400).coerceIn(1, 400)
        val shown = lines.drop(from - 1).take(limit)
        val to = from + shown.size - 1
        "$file: lines $from-$to of ${lines.size}.\n" + shown.mapIndexed { i, line -> "${from + i}\t$line" }.joinToString("\n") +
            (if (to < lines.size) "\nMore: read_file with offset=${to + 1}." else "")
    }

    private companion object {
        const val MAX_FILES = 300
        const val MAX_HITS = 200
    }
}
