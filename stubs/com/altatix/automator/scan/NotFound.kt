// Replacement for the maker's com.altatix.automator.scan.NotFound: written from this project's callers.
package com.altatix.automator.scan

/** Tells a "not found" page by what it says. */
object NotFound {
    private val SAYS = Regex("""\b404\b|not found|page (?:does not|doesn't|cannot be|can't be) (?:exist|found)|no such page""", RegexOption.IGNORE_CASE)

    /** True when the page's [title], [heading] or [text] says it was not found. */
    fun says(title: String?, heading: String?, text: String): Boolean =
        listOfNotNull(title, heading, text).any { SAYS.containsMatchIn(it) }
}
