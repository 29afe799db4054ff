package com.altatix.testpilot.agent.code

import com.altatix.automator.scan.CodeProof
import com.altatix.sourceparser.Language
import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxParser
import com.altatix.sourceparser.SyntaxTree

/**
 * What the agent sees of a file it reads: pages of numbered lines, and the
 * declarations that hold a given line.
 */
object CodeReader {

    /** The default number of lines in a page. */
    const val PAGE = 120

    /** A declaration longer than this many lines is quoted in compact form. */
    const val LONG = 150

    /** Lines shown either side of a line that no declaration holds. */
    private const val AROUND = 12

    /** The names a tree gives an identifier, whatever the language calls it. */
    private val NAMES = setOf("identifier", "type_identifier", "simple_identifier", "property_identifier")

    /** Node kinds that count as a declaration, across the languages the parser reads. */
    private val DECLARATION = Regex(
        "^(function_declaration|function_definition|method_definition|method_declaration|" +
            "constructor_declaration|class_declaration|class_definition|object_declaration|" +
            "interface_declaration|lexical_declaration|variable_declaration|export_statement|" +
            "decorated_definition|function_item|property_declaration)$"
    )

    /**
     * The declaration holding [line], or the lines around it when there is none.
     */
    fun around(file: String, text: String, line: Int, limit: Int = PAGE): String {
        val all  = text.lines()
        val span = declaration(file, text, line)
        if (span != null) {
            val (start, end) = span
            if (end - start + 1 <= limit) {
                return page(file, all, start, end, "the declaration holding line $line")
            }
            // Too long: show its head and say where to read on.
            val upto = start + limit - 1
            // The rest starts at upto + 1, which the read-on hint names.
            return page(file, all, start, upto,
                "the first $limit lines of the declaration holding line $line (lines $start–$end)") +
                "\nRead on with read_code offset=${upto + 1} to see the rest of it."
        }
        // The line sits about a third of the way down the page. For example, line 100 with limit
        // 120 starts at 60. A line past the end starts at the file's last line.
        val start = (line - limit / 3).coerceIn(1, all.size.coerceAtLeast(1))
        return page(file, all, start, (start + limit - 1).coerceAtMost(all.size), "lines around $line")
    }

    /** A page the agent asked for by number. */
    fun lines(file: String, text: String, offset: Int, limit: Int = PAGE): String {
        val all   = text.lines()
        // The upper bound is at least 1, so coerceIn never gets an empty range.
        val start = offset.coerceIn(1, all.size.coerceAtLeast(1))
        // The limit is kept within 1..360. For example, offset 400 with limit 120 on a 300-line
        // file gives start 300 and end 300.
        val end   = (start + limit.coerceIn(1, 360) - 1).coerceAtMost(all.size)
        val more  = if (end < all.size) "\nRead on with read_code offset=${end + 1}." else ""
        return page(file, all, start, end, "lines $start–$end") + more
    }

    /**
     * The lines of the smallest declaration holding [line], or null when the
     * file cannot be parsed or no declaration holds it.
     */
    fun declaration(file: String, text: String, line: Int): Pair<Int, Int>? {
        val language = Language.forFile(file) { text.take(4000) } ?: return null
        // JavaScript is parsed with the tsx grammar.
        val grammar = when (language) { Language.TSX, Language.JAVASCRIPT -> "tsx"; Language.TYPESCRIPT -> "typescript"; else -> language.id }
        // A parser failure gives null rather than throwing.
        val tree        = runCatching { SyntaxParser.parse(grammar, text) }.getOrNull() ?: return null
        // Single-line nodes are skipped. The shortest span wins, and on a tie the first one the
        // walk yields.
        return tree.root.walk()
            .filter { it.startLine <= line && it.endLine >= line && it.endLine > it.startLine && it.kind.matches(DECLARATION) }
            .minByOrNull { it.endLine - it.startLine }
            ?.let { it.startLine to it.endLine }
    }

    /** What an audit quotes for [line]: the enclosing declaration, or the lines around it. */
    fun proof(file: String, text: String, line: Int, part: Int): CodeProof? {
        val all = text.lines()
        // A line outside the file yields no proof.
        if (line !in 1..all.size) return null
        val parsed = tree(file, text)
        val hit    = parsed?.let { innermost(it.root, line) }
        return if (parsed != null && hit != null)
            CodeProof(file, line, name(parsed, hit), hit.startLine, hit.endLine, compact(parsed, hit, all, line), part)
        else {
            // This shows AROUND lines either side, clamped to the file. For example, line 5 shows
            // lines 1–17.
            val start = (line - AROUND).coerceAtLeast(1)
            val end   = (line + AROUND).coerceAtMost(all.size)
            val note  = if (parsed == null) "(no syntax tree for this file: lines $start–$end around line $line)"
                        else "(line $line is in no declaration: lines $start–$end around it)"
            CodeProof(file, line, null, start, end,
                "$note\n${numbered(all, start, end)}", part)
        }
    }

    private fun tree(file: String, text: String): SyntaxTree? {
        val language = Language.forFile(file) { text.take(4000) } ?: return null
        val grammar = when (language) { Language.TSX, Language.JAVASCRIPT -> "tsx"; Language.TYPESCRIPT -> "typescript"; else -> language.id }
        return runCatching { SyntaxParser.parse(grammar, text) }.getOrNull()
    }

    /** The smallest declaration in the tree that holds [line], or null. */
    private fun innermost(root: SyntaxNode, line: Int): SyntaxNode? =
        root.walk()
            .filter { it.startLine <= line && it.endLine >= line && it.endLine > it.startLine && it.kind.matches(DECLARATION) }
            .minByOrNull { it.endLine - it.startLine }

    /** What the declaration is called, when the tree will say. */
    private fun name(tree: SyntaxTree, node: SyntaxNode): String? {
        node.field("name")?.let { return tree.text(it) }
        // No name field: take the first name-like node among its first descendants.
        val named = node.walk().drop(1).take(40).firstOrNull { it.field == "name" || it.kind in NAMES }
        // Fallback text is dropped if it spans lines or runs longer than PAGE characters.
        return named?.let { tree.text(it) }?.takeIf { it.length <= PAGE && '\n' !in it }
    }

    /**
     * A long declaration in short: its head, the first line of each part, the
     * part holding [line] in full, and its closing line.
     */
    private fun compact(tree: SyntaxTree, node: SyntaxNode, lines: List<String>, line: Int): String {
        // A declaration of up to LONG lines is quoted whole.
        if (node.endLine - node.startLine + 1 <= LONG) return numbered(lines, node.startLine, node.endLine)
        // Descend through bodies that hold a single multi-line part.
        var body: SyntaxNode = node.field("body")
            ?: node.children.lastOrNull { it.endLine - it.startLine >= 1 }
            ?: return numbered(lines, node.startLine, node.endLine)
        // Descend while the body holds one non-comment part spanning several lines, so that a
        // class wrapping a single block lists the block's members.
        while (true) {
            val only = body.children.filterNot { it.isComment }.singleOrNull() ?: break
            // A single-line child stops the descent and is listed as a part.
            if (only.endLine <= only.startLine) break
            body = only
        }
        val children = body.children.filterNot { it.isComment }

        val out = StringBuilder()
        // The head runs up to the first part.
        out.appendLine(numbered(lines, node.startLine, (children.firstOrNull()?.startLine ?: (body.startLine + 1)) - 1))
        for (child in children) {
            if (child.startLine <= line && child.endLine >= line) {
                // The part holding the line is shown whole.
                out.appendLine(numbered(lines, child.startLine, child.endLine))
            } else {
                // Other parts show their first line and where to read the rest.
                val more = if (child.endLine > child.startLine)
                    "   … (lines ${child.startLine}–${child.endLine}: read_code at line ${child.startLine} for the whole of it)"
                else ""
                // A single-line part gets no read-on note.
                out.appendLine(numbered(lines, child.startLine, child.startLine) + more)
            }
        }
        // With no parts, only the closing line follows the head.
        val tail = children.lastOrNull()?.endLine ?: (node.endLine - 1)
        // The lines after the last part, up to the declaration's last line; none when the last part
        // ends on it.
        val end  = tail + 1
        out.append(numbered(lines, end, node.endLine))
        return out.toString().trimEnd()
    }

    /**
     * Line numbers are 1-based and padded to five columns. An empty range gives "".
     */
    private fun numbered(lines: List<String>, from: Int, to: Int): String =
        if (to < from) "" else (from..to).joinToString("\n") { "${it.toString().padStart(5)}  ${lines[it - 1]}" }

    private fun page(
        file: String,
        lines: List<String>,
        from: Int,
        to: Int,
        what: String,
    ): String = buildString {
        // The header names the range and the file's total line count.
        appendLine("$file, $what: returned lines $from–$to of ${lines.size}.")
        for (line in from..to) appendLine("${line.toString().padStart(5)}  ${lines[line - 1]}")
    }.trimEnd()
}
