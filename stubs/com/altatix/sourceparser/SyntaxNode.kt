// Replacement for the maker's com.altatix.sourceparser.SyntaxNode: written from this project's callers.
package com.altatix.sourceparser

/**
 * One named node of a [SyntaxTree], copied out of the native tree. Nodes compare by identity.
 */
class SyntaxNode internal constructor(
    /** The grammar's type of this node, such as `call_expression`, or `ERROR`. */
    val kind: String,
    /** This node's field name in its parent, or null when it fills no field. */
    val field: String?,
    /** The named node holding this one; null for the root. */
    val parent: SyntaxNode?,
    /** The first line, 1-based. */
    val startLine: Int,
    /** The last line, 1-based. */
    val endLine: Int,
    /** Where the node starts, as a UTF-8 offset into [SyntaxTree.bytes]. */
    val startByte: Int,
    /** Where the node ends (exclusive), as a UTF-8 offset into [SyntaxTree.bytes]. */
    val endByte: Int,
) {
    internal val named = ArrayList<SyntaxNode>()

    /** The named children, in source order. */
    val children: List<SyntaxNode> get() = named

    /** Whether this node is a comment. */
    val isComment: Boolean get() = kind == "comment" || kind.endsWith("_comment")

    /** The child filling the field called [name], or null. */
    fun field(name: String): SyntaxNode? = named.firstOrNull { it.field == name }

    /** The first named child, or null. */
    fun firstNamed(): SyntaxNode? = named.firstOrNull()

    /** The nodes holding this one, from the parent upwards. */
    fun ancestors(): Sequence<SyntaxNode> = generateSequence(parent) { it.parent }

    /** This node and every named node under it, in pre-order. */
    fun walk(): Sequence<SyntaxNode> =
        sequence {
            val stack = ArrayDeque<SyntaxNode>().apply { addLast(this@SyntaxNode) }
            while (stack.isNotEmpty()) {
                val node = stack.removeLast()
                yield(node)
                for (i in node.named.indices.reversed()) stack.addLast(node.named[i])
            }
        }

    override fun toString(): String = "$kind [$startLine-$endLine]"
}
