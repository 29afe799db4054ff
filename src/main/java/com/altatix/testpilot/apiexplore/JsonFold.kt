package com.altatix.testpilot.apiexplore

import com.altatix.client.Json
import tools.jackson.databind.JsonNode

/**
 * Trims oversized JSON payloads into a readable preview. Arrays fold to the first [items] entries
 * plus a marker; objects keep all their fields, with nested values folded the same way.
 */
object JsonFold {

    /**
     * @return the folded pretty-printed text and whether anything was trimmed, or null when [body]
     * isn't JSON.
     */
    fun of(body: String, items: Int = 3): Pair<String, Boolean>? {
        // Both unparseable text and a missing node yield null instead of throwing.
        val root = runCatching { Json.mapper.readTree(body) }.getOrNull()
            ?.takeUnless { it.isMissingNode } ?: return null
        var folded = false

        fun fold(at: JsonNode): JsonNode = when {
            at.isArray -> Json.mapper.createArrayNode().apply {
                at.take(items).forEach { add(fold(it)) }
                // Example: with five entries and items = 3, three are kept and the marker reads "…
                // 2 more items like these". A negative items makes take throw.
                if (at.size() > items) {
                    folded = true
                    add("… ${at.size() - items} more items like these")
                }
            }

            at.isObject -> Json.mapper.createObjectNode().apply {
                // Nested arrays inside objects are folded at any depth.
                at.properties().forEach { (k, v) -> set(k, fold(v)) }
            }

            else -> at
        }

        val shown = fold(root)
        return Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(shown) to folded
    }
}
