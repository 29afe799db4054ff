package com.altatix.testpilot.agent.code

import com.altatix.client.Json
import tools.jackson.databind.JsonNode

/**
 * Summarises the *shape* of a JSON response so the model can write assertions
 * that match the real field names instead of guessing them.
 *
 * Values are dropped: a number, boolean, string and null all print as their type,
 * and an array prints as its size plus the shape of its first element.
 */
object JsonShape {
    private const val MAX = 400 // character budget for a shape summary
    private const val FIELDS = 12 // object fields kept per node
    private const val DEPTH = 3 // nesting levels kept before collapsing to …

    /** `{campaigns: [3] {id: string, name: string}, total: number}` style summary, or null if not JSON. */
    fun of(body: String): String? {
        val root = runCatching { Json.mapper.readTree(body) }.getOrNull() ?: return null
        // A missing node, for example from empty input, is treated as not JSON.
        if (root.isMissingNode) return null
        // Prefer the deepest shape that still fits within MAX, otherwise collapse
        // objects right at the top level.
        return (DEPTH downTo 1).asSequence()
            .map { shape(root, 0, it) }
            .firstOrNull { it.length <= MAX } ?: shape(root, 0, 0)
    }

    private fun shape(node: JsonNode, depth: Int, deepest: Int): String = when {
        node.isArray -> {
            // An empty array prints as `[0]` with no sample.
            val sample = node.firstOrNull()?.let { " " + shape(it, depth + 1, deepest) } ?: ""
            "[${node.size()}]$sample"
        }
        node.isObject -> {
            // Array levels count toward depth too, so with deepest 1 a root array of objects
            // prints `[3] {…}`.
            if (depth >= deepest) {
                "{…}"
            } else {
                val fields = node.properties().take(FIELDS)
                    .joinToString(", ") { "${it.key}: ${shape(it.value, depth + 1, deepest)}" }
                val more = if (node.size() > FIELDS) ", …" else ""
                "{$fields$more}"
            }
        }
        node.isString -> "string"
        node.isNumber -> "number"
        node.isBoolean -> "boolean"
        node.isNull -> "null"
        else -> node.nodeType.name.lowercase()
    }

    /**
     * Live id values worth threading between steps. Only fields whose name looks like
     * an identifier and whose value is a string or number are kept.
     * Returns fieldName → up to [max] values.
     */
    fun ids(body: String, max: Int = 5): Map<String, List<String>> {
        val root = runCatching { Json.mapper.readTree(body) }.getOrNull() ?: return emptyMap()
        val found = LinkedHashMap<String, MutableList<String>>()
        walk(root, found, max, 0)
        return found
    }

    private val ID_FIELD =
        Regex("""(?i)^(id|uuid|slug|key|\w+Id|\w+_id)$""")

    private fun walk(node: JsonNode, found: LinkedHashMap<String, MutableList<String>>, max: Int, depth: Int) {
        // Depths 0 to DEPTH are walked, so ids nested deeper are not collected.
        if (depth > DEPTH) return
        // Only the first 20 elements are scanned.
        if (node.isArray) node.take(20).forEach { walk(it, found, max, depth + 1) }
        if (node.isObject) node.properties().forEach { (name, value) ->
            if (ID_FIELD.matches(name) && (value.isString || value.isNumber)) {
                val v = value.asString()
                val list = found.getOrPut(name) { ArrayList() }
                // Values repeat across array items, so each is kept once and at most max per field
                // name.
                if (list.size < max && v !in list) list.add(v)
            } else {
                // An id-like name whose value is an object or array is descended into like any
                // other field.
                walk(value, found, max, depth + 1)
            }
        }
    }
}
