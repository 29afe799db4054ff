package com.altatix.testpilot.facts

import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxTree

/**
 * Reads string literal text out of a syntax tree. Grammars name string nodes
 * differently, so several node kinds count as a string literal.
 */
object Strings {

    private val STRING = setOf("string", "template_string", "string_literal",
        "line_string_literal", "multi_line_string_literal")
    private val PART = setOf("string_fragment", "string_content")

    fun literal(tree: SyntaxTree, node: SyntaxNode): String? {
        if (node.kind !in STRING) return null
        if (node.children.isEmpty()) {
            // A node with no children is read from its raw text with the surrounding quotes
            // trimmed, so a literal made only of quotes gives null.
            return tree.text(node).trim('"', '\'', '`').takeIf { it.isNotEmpty() }
        }
        // Text parts and escape sequences keep their source text; anything else
        // (an interpolation, for instance) stands as an ellipsis.
        return node.children
            .joinToString("") { if (it.kind !in PART && it.kind != "escape_sequence") "\u2026" else tree.text(it) }
            .trim()
            .takeIf { it.isNotEmpty() && it != "\u2026" }
    }

    /** The first string literal under a node, however the grammar happens to spell it. */
    fun first(tree: SyntaxTree, node: SyntaxNode): String? =
        node.walk().firstNotNullOfOrNull { literal(tree, it) }

    /**
     * Whether a code string would plausibly turn up on a page: is it a message, a label,
     * a heading, rather than markup or a type name.
     */
    fun readable(text: String): Boolean {
        // A phrase with an inner space, such as "Save changes", counts up to 160 characters.
        val spaced = text.length in 2..160 && text.any { it.isLetter() } && ' ' in text.trim()
        // A short capitalized phrase of up to 40 characters, such as "Submit", counts unless it
        // holds an underscore, slash or dot.
        val onePhrase = text.length in 2..40 && text.first().isUpperCase() &&
            text.none { it == '_' || it == '/' || it == '.' }
        return spaced || onePhrase
    }
}
