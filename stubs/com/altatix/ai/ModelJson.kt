// Replacement for the maker's com.altatix.ai.ModelJson: written from this project's callers.
package com.altatix.ai

/** Finds the JSON object in a model's answer. */
object ModelJson {
    private val FENCE = Regex("```(?:json)?\\s*\\n?(\\{.*?})\\s*```", RegexOption.DOT_MATCHES_ALL)

    /** The object in a ```json fence, else the first brace-balanced `{…}` (braces inside strings not counted), else null. */
    fun objectIn(text: String): String? {
        FENCE.find(text)?.let { return it.groupValues[1] }
        val start = text.indexOf('{').takeIf { it >= 0 } ?: return null
        var depth = 0
        var inString = false
        var escaped = false
        for (i in start until text.length) {
            val c = text[i]
            if (inString) {
                if (escaped) escaped = false
                else if (c == '\\') escaped = true
                else if (c == '"') inString = false
                continue
            }
            when (c) {
                '"' -> inString = true
                '{' -> depth++
                '}' -> if (--depth == 0) return text.substring(start, i + 1)
            }
        }
        return null
    }
}
