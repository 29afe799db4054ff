// Replacement for the maker's com.altatix.automator.web.WebStep: written from this project's callers.
package com.altatix.automator.web

/**
 * One step of a web test or of an explore: [action] is one of navigate, click, fill, select, press,
 * see, see text or url; [role] and [name] (or [testId]) find the element, [value] is the path, text,
 * option or expected text, and [key] is the key a press sends.
 */
data class WebStep(
    val action: String,
    val role: String? = null,
    val name: String? = null,
    val value: String? = null,
    val testId: String? = null,
    val key: String? = null,
) {
    /** The step in a person's words, e.g. `click button "Save"`. */
    fun said(): String {
        val target = when {
            testId != null -> "[data-testid=\"$testId\"]"
            role != null && name != null -> "$role \"$name\""
            role != null -> role
            name != null -> "\"$name\""
            else -> null
        }
        return when (action) {
            "navigate" -> "navigate to ${value ?: "/"}"
            "fill" -> "fill ${target ?: "?"} with \"${value.orEmpty()}\""
            "select" -> "select \"${value.orEmpty()}\" in ${target ?: "?"}"
            "press" -> "press ${key ?: value ?: "?"}${target?.let { " in $it" }.orEmpty()}"
            "see text" -> "see text \"${value.orEmpty()}\""
            "url" -> "url contains \"${value.orEmpty()}\""
            else -> listOfNotNull(action, target, value?.let { "\"$it\"" }).joinToString(" ")
        }
    }

    /** What is wrong with the step's shape, or null when it can be performed. */
    fun problem(): String? {
        val targeted = testId != null || (!role.isNullOrBlank() && !name.isNullOrBlank())
        return when (action) {
            "navigate" -> if (value.isNullOrBlank()) "navigate needs a path in value." else null
            "click", "see" -> if (!targeted) "$action needs a role and a name, or a test id." else null
            "fill", "select" -> when {
                !targeted -> "$action needs a role and a name, or a test id."
                value == null -> "$action needs a value."
                else -> null
            }
            "press" -> if (key.isNullOrBlank() && value.isNullOrBlank()) "press needs a key." else null
            "see text" -> if (value.isNullOrBlank()) "see text needs the text in value." else null
            "url" -> if (value.isNullOrBlank()) "url needs the text the address contains in value." else null
            else -> "$action is not a step; use navigate, click, fill, select, press, see, see text or url."
        }
    }

    /** Steps that check the page rather than act on it. */
    companion object {
        /** The check actions: see, see text and url. */
        val CHECKS = setOf("see", "see text", "url")
    }
}
