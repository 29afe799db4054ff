package com.altatix.testpilot.knowledge

/**
 * One step of a trace, as plain text. When it cites code as `path/File.kt:42`,
 * [file] and [line] hold that citation.
 */
data class TracePart(
    val text: String,
    /** The file named in [text] as `path/File.ext:line`, when one was cited. */
    val file: String? = null,
    val line: Int? = null,
) {
    companion object {
        /** Builds a part, lifting a `path/File.kt:line` citation out of its text. */
        fun of(text: String): TracePart {
            // Only the first citation counts: "see ui/Home.kt:42" gives file ui/Home.kt, line 42.
            val cited = CITED.find(text)
            return if (cited != null) {
                // A line number too large for Int leaves line null but keeps the file.
                TracePart(text, cited.groupValues[1], cited.groupValues[2].toIntOrNull())
            } else {
                TracePart(text)
            }
        }

        private val CITED = Regex("""([\w./@-]+\.\w+):(\d+)""")
    }
}
