package com.altatix.testpilot.facts

import com.altatix.client.request.TestFact
import com.altatix.sourceparser.Language
import com.altatix.sourceparser.SyntaxParser

/**
 * Turn a file's text into its facts, without ever raising.
 *
 * A parse failure degrades one file, not the read: the file yields no facts
 * instead of an error.
 */
object FactReader {

    fun read(file: String, text: String): FileFacts {
        // The hash is taken before parsing, so unknown or unparsable files still carry one.
        val hash = FileHash.of(text)
        val language = Language.forFile(file) { text.take(4_000) }
            ?: return FileFacts(file, hash, emptyList())

        val (facts, imports) = try {
            when (language) {
                Language.TSX, Language.TYPESCRIPT, Language.JAVASCRIPT -> {
                    // JavaScript and TSX both go through the tsx grammar; only plain TypeScript
                    // uses the typescript one.
                    val grammar = if (language == Language.TYPESCRIPT) "typescript" else "tsx"
                    MarkupFacts.read(file, SyntaxParser.parse(grammar, text))
                }
                Language.KOTLIN, Language.JAVA -> {
                    JvmFacts.read(file, SyntaxParser.parse(language.id, text)) to emptyList()
                }
                else -> emptyList<TestFact>() to emptyList<String>()
            }
        } catch (_: Throwable) {
            // Any Throwable, errors included, leaves this file with no facts instead of failing
            // the read.
            emptyList<TestFact>() to emptyList<String>()
        }

        // Duplicates are dropped before the cap, so repeats don't use up the 400 slots.
        return FileFacts(
            file = file,
            hash = hash,
            facts = facts.distinctBy { listOf(it.kind, it.line, it.text, it.detail) }.take(MAX_FACTS),
            imports = imports,
        )
    }

    /** The most facts kept from one file. */
    const val MAX_FACTS = 400
}
