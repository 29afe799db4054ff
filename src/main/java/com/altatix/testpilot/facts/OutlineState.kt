package com.altatix.testpilot.facts

/** What a screen renders instead under a condition (loading, error, empty, role), and where. */
data class OutlineState(
    val kind: String,
    val condition: String,
    val shows: String?,
    val file: String,
    val line: Int,
) {
    fun said(): String {
        // A null shows adds nothing, giving "empty: when x A.kt:3".
        val showsPart = shows?.let { " shows \"$it\"" }.orEmpty()
        return "$kind: when $condition$showsPart $file:$line"
    }
}
