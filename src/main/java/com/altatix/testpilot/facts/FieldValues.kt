package com.altatix.testpilot.facts

import java.util.UUID

/**
 * Pure heuristics for the values we put into form fields.
 */
object FieldValues {
    // Placeholder replaced by the per-run token (see [fill]).
    const val RUN = "{run}"

    // Length of the token produced by [token].
    const val TOKEN_LENGTH = 6

    /** Suggests a SAFE, schema-consistent value for an input type. */
    fun suggest(
        type: String,
        rules: Map<String, String> = emptyMap(),
    ): String? {
        // Any pattern rule makes the field unfillable here, even for types handled below.
        if (rules["pattern"] != null) return null  // don't guess against a regex
        val min = rules["min"]?.toDoubleOrNull()
        val max = rules["max"]?.toDoubleOrNull()

        // Matched case-insensitively, so "EMAIL" and "email" get the same value.
        return when (type.lowercase()) {
            "email" -> "e2e.$RUN@example.test"
            "url" -> "https://example.test/$RUN"
            "tel" -> "+15550100"
            "password" -> "E2e-$RUN-Passw0rd!"
            "number", "range" -> {
                // With both bounds the midpoint is truncated: min 1, max 10 gives 5.5, sent as
                // "5". Bounds that don't parse count as absent.
                if (min != null && max != null) ((min + max) / 2).toLong().toString()
                else if (min != null) (min.toLong() + 1).toString()
                else if (max != null) (max.toLong() - 1).coerceAtLeast(0).toString()
                else "1"
            }

            // Decline anything we can't confidently fill:
            // date/time/month/week/datetime-local, checkbox, radio, select, color, file.
            "date", "time", "month", "week", "datetime-local",
            "checkbox", "radio", "select", "color", "file" -> null

            // A token can't fit a length-capped / zero-room field, so we decline.
            else -> {
                // "E2E {run}" is 9 characters, and with the 6-character token it types as 10.
                val value = "E2E $RUN"
                // Length once RUN has been replaced by the token.
                val typed = value.length - RUN.length + TOKEN_LENGTH
                val minLength = rules["minLength"]?.toIntOrNull() ?: 0
                val maxLength = rules["maxLength"]?.toIntOrNull()
                when {
                    maxLength != null && maxLength < typed -> null
                    // Pads after a space up to minLength. For example, minLength 14 gives 14 - 10
                    // - 1 = 3 x's, 14 characters in all; minLength 11 gives one x and no space.
                    minLength > typed -> {
                        val fill = "x".repeat(minLength - typed - 1)
                        if (fill.isEmpty()) value + "x" else "$value $fill"
                    }
                    else -> value
                }
            }
        }
    }

    /** A random [TOKEN_LENGTH]-character value to substitute for [RUN]. */
    fun token(): String =
        UUID
            .randomUUID()
            .toString()
            .replace("-", "")
            .take(TOKEN_LENGTH)

    /** Substitute the correlation [token] for every [RUN] in [text]. */
    fun fill(
        text: String?,
        token: String,
    ): String? = text?.replace(RUN, token)
}
