package com.altatix.testpilot.facts

/** One element a screen's source renders: its role, name, place, and what it is gated on, leads to or opens. */
data class OutlineNode(
    val role: String,
    val name: String?,
    val file: String,
    val line: Int,
    val testId: String? = null,
    val condition: String? = null,
    val leadsTo: String? = null,
    val opens: String? = null,
) {
    /**
     * Null fields are skipped, so role "button", name "Save", file "A.kt", line 3 gives button
     * "Save" A.kt:3.
     */
    fun said(): String = buildString {
        append(role)
        if (name != null) append(" \"").append(name).append('"')
        if (testId != null) append(" [testid ").append(testId).append(']')
        if (leadsTo != null) append(" → ").append(leadsTo)
        if (opens != null) append(" opens ").append(opens)
        if (condition != null) append(" (shown when ").append(condition).append(')')
        // Location is always appended last.
        append(' ').append(file).append(':').append(line)
    }
}
