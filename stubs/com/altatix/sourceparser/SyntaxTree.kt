// Replacement for the maker's com.altatix.sourceparser.SyntaxTree: written from this project's callers.
package com.altatix.sourceparser

/** A parsed source: its [root] node and the UTF-8 [bytes] its nodes' offsets point into. */
class SyntaxTree internal constructor(
    /** The top node of the tree. */
    val root: SyntaxNode,
    /** The source as UTF-8. */
    val bytes: ByteArray,
    /** Whether the parser met a syntax error or a missing token anywhere. */
    val hasError: Boolean,
) {
    /** The source text of [node]. */
    fun text(node: SyntaxNode): String = String(bytes, node.startByte, node.endByte - node.startByte, Charsets.UTF_8)
}
