// Replacement for the maker's com.altatix.sourceparser.SyntaxParser: written from this project's callers.
package com.altatix.sourceparser

import org.treesitter.TSNode
import org.treesitter.TSParser
import org.treesitter.TSTreeCursor

/** Parses source text with a tree-sitter grammar into a [SyntaxTree]. */
object SyntaxParser {

    /**
     * Parses [text] with the grammar called [grammar] ("tsx", "typescript", "kotlin" or "java").
     * Throws when the grammar is unknown or the parser fails.
     */
    fun parse(grammar: String, text: String): SyntaxTree {
        // A parser serves one thread, so each call makes its own; the whole tree is copied out
        // before the native tree is closed.
        TSParser().use { parser ->
            check(parser.setLanguage(Grammars.grammar(grammar))) { "The '$grammar' grammar does not fit the parser" }
            val native = parser.parseString(null, text) ?: error("The parser gave no tree")
            native.use {
                val top = it.rootNode
                val root = node(top, null, null)
                TSTreeCursor(top).use { cursor -> copy(cursor, root) }
                return SyntaxTree(root, text.toByteArray(Charsets.UTF_8), top.hasError())
            }
        }
    }

    /** Copies the named nodes under the cursor's node into [root], depth first, without recursion. */
    private fun copy(cursor: TSTreeCursor, root: SyntaxNode) {
        if (!cursor.gotoFirstChild()) return
        // The nearest named node at each depth: an unnamed token's children go to its named parent.
        val owners = ArrayDeque<SyntaxNode>().apply { addLast(root) }
        while (true) {
            val current = cursor.currentNode()
            val owner = owners.last()
            val made = if (current.isNamed) node(current, cursor.currentFieldName(), owner).also { owner.named += it } else owner
            if (cursor.gotoFirstChild()) {
                owners.addLast(made)
                continue
            }
            while (!cursor.gotoNextSibling()) {
                if (!cursor.gotoParent()) return
                owners.removeLast()
                if (owners.isEmpty()) return
            }
        }
    }

    private fun node(node: TSNode, field: String?, parent: SyntaxNode?) =
        SyntaxNode(
            kind = node.type,
            field = field,
            parent = parent,
            startLine = node.startPoint.row + 1,
            endLine = node.endPoint.row + 1,
            startByte = node.startByte,
            endByte = node.endByte,
        )
}
