// Replacement for the maker's com.altatix.sourceparser.Grammars: written from this project's callers.
package com.altatix.sourceparser

import org.treesitter.TSLanguage
import org.treesitter.TreeSitterJava
import org.treesitter.TreeSitterKotlin
import org.treesitter.TreeSitterTsx
import org.treesitter.TreeSitterTypescript
import java.util.concurrent.ConcurrentHashMap

/** The tree-sitter grammars, loaded once and shared by every parse. */
object Grammars {
    private val loaded = ConcurrentHashMap<String, TSLanguage>()

    /** Loads the grammars named in [names] ("tsx", "typescript", "kotlin", "java"); throws on an unknown name. */
    fun ensure(names: List<String>) {
        names.forEach { grammar(it) }
    }

    /** The loaded grammar called [name]. */
    internal fun grammar(name: String): TSLanguage =
        loaded.computeIfAbsent(name) {
            when (it) {
                "tsx" -> TreeSitterTsx()
                "typescript" -> TreeSitterTypescript()
                "kotlin" -> TreeSitterKotlin()
                "java" -> TreeSitterJava()
                else -> throw IllegalArgumentException("No grammar called '$it'")
            }
        }
}
