// Replacement for the maker's com.altatix.sourceparser.Language: written from this project's callers.
package com.altatix.sourceparser

/** A language the parser reads, with the [id] of the grammar that parses it. */
enum class Language(val id: String) {
    TSX("tsx"),
    TYPESCRIPT("typescript"),
    JAVASCRIPT("javascript"),
    KOTLIN("kotlin"),
    JAVA("java"),
    ;

    companion object {
        /**
         * The language of [file], told by its extension; null for any other file.
         * [head] gives the file's first characters; the extension alone decides here, so it is not read.
         */
        fun forFile(file: String, head: () -> String): Language? =
            when (file.substringAfterLast('/').substringAfterLast('.', "").lowercase()) {
                "tsx" -> TSX
                "ts", "mts", "cts" -> TYPESCRIPT
                "js", "jsx", "mjs", "cjs" -> JAVASCRIPT
                "kt", "kts" -> KOTLIN
                "java" -> JAVA
                else -> null
            }
    }
}
