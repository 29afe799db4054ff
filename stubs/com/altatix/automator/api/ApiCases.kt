// Replacement for the maker's com.altatix.automator.api.ApiCases: written from this project's callers.
package com.altatix.automator.api

/** Rules of an API case. */
object ApiCases {
    /** The methods that only read. */
    val SAFE_METHODS: Set<String> = setOf("GET", "HEAD", "OPTIONS")

    private val METHODS = SAFE_METHODS + setOf("POST", "PUT", "PATCH", "DELETE")
    private val TYPES = setOf("string", "number", "integer", "boolean", "object", "array", "null")

    /** What keeps [case] from running, one readable line each; empty when it can run. */
    fun problems(case: ApiCase): List<String> = buildList {
        if (case.title.isBlank()) add("A test needs a title.")
        if (case.steps.isEmpty()) add("A case needs at least one step.")
        case.steps.forEachIndexed { index, step ->
            val at = "Step ${index + 1} (${step.name})"
            if (step.method.uppercase() !in METHODS) add("$at: ${step.method} is not a method; use ${METHODS.joinToString()}.")
            if (!step.path.startsWith("/")) add("$at: the path ${step.path} must start with /.")
            if (step.json != null && step.body != null) add("$at: send either json or body, not both.")
            step.save.forEach { (name, path) -> if (!path.startsWith("$")) add("$at: save $name from a JSON path starting with \$, not $path.") }
            step.expect.json.forEach { check ->
                if (!check.path.startsWith("$")) add("$at: the JSON check path ${check.path} must start with \$.")
                if (check.type != null && check.type !in TYPES) add("$at: ${check.type} is not a JSON type; use ${TYPES.joinToString()}.")
            }
        }
    }
}
