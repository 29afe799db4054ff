package com.altatix.testpilot.scenario

import com.altatix.client.Json

/**
 * Slim views of an OpenAPI document for reviewing one endpoint, produced at a few levels of detail so an
 * endpoint's digest fits its budget while its shape stays true.
 *
 *  - [contract] flattens the document to a [ApiContract]: its endpoints and a per-operation
 *    request/response digest. The digest is graduated (Level.FULL, PLAIN, SHAPES, OUTLINE) to fit
 *    [MAX_CHARS].
 *  - [Level.FULL] keeps everything, summaries, descriptions, examples.
 *  - [Level.PLAIN] drops the operation description, schema prose and vendor extensions, so a schema
 *    keeps its structure, types, enums, refs, and required fields, but none of the prose.
 *  - [Level.SHAPES] collapses each schema to a compact shape, fields and types, nesting depth-bounded.
 *  - [Level.OUTLINE] keeps only the top-level fields of response schemas, shapes for parameters and
 *    request bodies.
 */
internal object OpenApiOperations {

    /**
     * Path-item keys other than these methods, such as "parameters" or "summary", are never read
     * as operations.
     */
    private val METHODS = listOf("get", "post", "put", "patch", "delete", "head", "options")

    /** Depth to which local `$ref`s are resolved. */
    private const val DEPTH = 4

    /** Character budget for an operation digest. */
    internal const val MAX_CHARS = 2500

    /** Schema keys that are prose, dropped by [Level.PLAIN]. */
    private val PROSE = setOf("description", "example", "examples", "externalDocs", "title", "deprecated", "xml")

    /** Build the [ApiContract] (endpoints plus per-operation digests) for [document]. */
    fun contract(source: String, document: Map<String, Any>): ApiContract {
        val paths = document["paths"] as? Map<*, *> ?: emptyMap<Any, Any>()
        // Label used as the file of endpoints that carry no source location.
        val origin = if (source == "code") "API read from the code" else source
        val endpoints = mutableListOf<ApiEndpoint>()
        val projections = linkedMapOf<String, String>()
        for ((path, item) in paths.entries) {
            if (path !is String || item !is Map<*, *>) continue
            val shared = item["parameters"] as? List<*>   // path-level parameters apply to every operation
            for (method in METHODS) {
                val operation = item[method] as? Map<*, *> ?: continue
                val at = operation["x-source"] as? Map<*, *>   // source location of the operation, when read from code
                val file = (at?.get("file") as? String) ?: origin
                // Line 0 marks an endpoint without a recorded start line.
                val line = (at?.get("startLine") as? Number)?.toInt() ?: 0
                endpoints += ApiEndpoint(method.uppercase(), path, file, line, if (at != null) "code" else "openapi")
                // Keyed as e.g. "GET /pets"; the method makes each key unique within a path.
                projections["${method.uppercase()} $path"] = told(operation, shared, document)
            }
        }
        // `info.title` names the API; a blank one counts as none.
        val info = document["info"] as? Map<*, *>
        val title = (info?.get("title") as? String)?.ifBlank { null }
        return ApiContract(source, title, endpoints, projections)
    }

    /** The operation's digest at the most detailed [Level] that fits [MAX_CHARS], else at the last level. */
    private fun told(operation: Map<*, *>, shared: List<*>?, document: Map<String, Any>): String {
        // Resolve the parameters, body and responses once, then shrink only the rendering below.
        val sharedList = shared.orEmpty()
        val ownList = operation["parameters"] as? List<*> ?: emptyList<Any>()
        // Path-level parameters come first, then the operation's own; both are kept as given.
        val parameters = (sharedList + ownList).map { inline(it, document, 0, emptySet()) }
        val body = (operation["requestBody"] as? Map<*, *>)?.let { inline(it, document, 0, emptySet()) as? Map<*, *> }
        val answers = (operation["responses"] as? Map<*, *>)?.entries
            ?.associate { (status, answer) -> "$status" to (inline(answer, document, 0, emptySet()) as? Map<*, *>) }

        var out = ""
        // Levels are tried in declaration order, most detailed first, so the first rendering that
        // fits wins.
        for (level in Level.entries) {
            out = Json.write(at(level, operation, parameters, body, answers))
            if (out.length <= MAX_CHARS) return out
        }
        // After the loop `out` holds the OUTLINE rendering.
        return out // even the outline overran the budget; it is returned anyway
    }

    private enum class Level { FULL, PLAIN, SHAPES, OUTLINE }

    private fun at(
        level: Level,
        operation: Map<*, *>,
        parameters: List<Any?>,
        body: Map<*, *>?,
        answers: Map<String, Map<*, *>?>?,
    ): Map<String, Any?> {
        // The summary wins over the description; the description stands in for a missing summary
        // only at FULL.
        val told = linkedMapOf<String, Any?>()
        (operation["summary"] ?: operation["description"].takeIf { level == Level.FULL })
            ?.let { told["summary"] = it }
        if (parameters.isNotEmpty()) {
            told["parameters"] = parameters.map { p ->
                if (p is Map<*, *>) mapOf("name" to p["name"], "in" to p["in"], "required" to p["required"], "schema" to schema(level, p["schema"], keepShape = true))
                else p
            }
        }
        if (body != null) {
            val content = schemas(body["content"])?.mapValues { (_, s) -> schema(level, s, keepShape = true) }
            told["body"] = mapOf("required" to body["required"], "content" to content)
        }
        if (answers != null) {
            told["responses"] = answers.mapValues { (_, answer) ->
                val described = answer?.get("description")?.toString()?.takeIf { level == Level.FULL || level == Level.PLAIN }
                // Only OUTLINE reduces a response to its top-level fields; other levels keep the schema's shape.
                val content = schemas(answer?.get("content"))
                    ?.mapValues { (_, s) -> schema(level, s, keepShape = level != Level.OUTLINE) }
                // A response with only one of description and content is shown as that value
                // alone; with neither it becomes an empty list.
                listOfNotNull(described, content).let { if (it.size == 1) it[0] else it }
            }
        }
        operation["security"]?.let { told["security"] = it }
        if (level != Level.FULL) {
            // Tells the reader of the digest what was dropped at this level.
            told["told"] = when (level) {
                Level.PLAIN -> "schemas without their descriptions and examples"
                Level.SHAPES -> "without descriptions; schemas as their fields and types (! when required)"
                else -> "without descriptions; answers as their top-level fields"
            }
        }
        return told
    }

    /** Render a schema at [level]. */
    private fun schema(level: Level, schema: Any?, keepShape: Boolean) = when (level) {
        Level.FULL -> schema
        Level.PLAIN -> plain(schema)
        Level.SHAPES -> shape(schema, 0)
        // OUTLINE reduces a schema to its top-level field names unless its shape is to be kept.
        Level.OUTLINE -> if (keepShape) shape(schema, 0) else fields(schema)
    }

    /**
     * Drop prose keys and vendor extensions (`x-`), keep structure (type, enum, items, properties, required, $ref).
     * The keys of a `properties` map ([fields]) are field names, so a field named title or description stays.
     */
    private fun plain(node: Any?, fields: Boolean = false): Any? = when (node) {
        is Map<*, *> -> node.entries.filter { fields || "${it.key}" !in PROSE && !"${it.key}".startsWith("x-") }
            .associate { "${it.key}" to plain(it.value, !fields && "${it.key}" == "properties") }
        is List<*> -> node.map { plain(it) }
        else -> node
    }

    /** Collapse a schema to a compact readable shape, nesting bounded to depth 2. */
    private fun shape(schema: Any?, depth: Int): Any? {
        val s = schema as? Map<*, *> ?: return schema
        // A reference is shown by its last segment, e.g. "#/components/schemas/Pet" becomes "Pet".
        s["\$ref"]?.let { return (it as String).substringAfterLast('/') }
        val type = s["type"]?.toString()
        return when {
            // An array adds no depth, so `[{...}]` nests as deep as the object itself.
            type == "array" -> listOf(shape(s["items"], depth))
            // Objects deeper than two levels collapse to the word "object".
            s["properties"] is Map<*, *> -> if (depth >= 2) "object" else {
                val req = (s["required"] as? List<*> ?: emptyList<Any>()).map { "$it" }.toSet()
                (s["properties"] as Map<*, *>).entries.associate { (k, v) ->
                    "$k${if (k.toString() in req) "!" else ""}" to shape(v, depth + 1)
                }
            }
            // An enum keeps its values, so a field shows which states it can hold, not just that it is a string.
            s["enum"] is List<*> -> "${type ?: "value"} one of ${(s["enum"] as List<*>).joinToString("|")}"
            else -> listOfNotNull(type, s["format"]?.toString()).joinToString(" ").ifEmpty { "any" }
        }
    }

    /** Top-level field keys of a response schema, unwrapping an array to its item's fields. */
    private fun fields(schema: Any?): Any? {
        val s = schema as? Map<*, *> ?: return schema
        // An array response is unwrapped one level, so a list of items shows the item's field
        // names.
        val props = s["properties"] as? Map<*, *> ?: (s["items"] as? Map<*, *>)?.get("properties") as? Map<*, *>
        if (props != null) return props.keys.map { "$it" }
        // Starting at depth 2 makes any object inside collapse to "object", keeping the outline
        // flat.
        return shape(schema, 2)
    }

    /** `content` (media type -> `{schema}`) to media type -> schema. */
    private fun schemas(content: Any?): Map<String, Any?>? =
        (content as? Map<*, *>)?.entries?.associate { (m, b) -> "$m" to (b as? Map<*, *>)?.get("schema") }

    /**
     * Resolve local `$ref`s in [node] against [document], depth-bounded and cycle-proofed; an external `$ref`
     * or an unreachable/over-deep one is left in place (reported as a `$ref` map).
     */
    private fun inline(node: Any?, document: Map<String, Any>, depth: Int, seen: Set<String>): Any? = when (node) {
        is Map<*, *> -> {
            val ref = node["\$ref"] as? String
            if (ref != null) {
                // Only local "#/" references are followed; an external, cyclic or over-deep one,
                // or one that resolves to null, stays as a bare `$ref` map.
                val resolved = if (ref.startsWith("#/") && ref !in seen && depth < DEPTH) resolve(ref, document) else null
                // `seen` grows per path, not globally, so the same schema referenced from two
                // sibling fields is inlined in both; only a reference back to an ancestor is cut.
                resolved?.let { inline(it, document, depth + 1, seen + ref) } ?: mapOf("\$ref" to ref)
            } else {
                // Plain nesting does not consume depth; only following a `$ref` does, so DEPTH
                // bounds reference hops.
                node.entries.associate { (k, v) -> "$k" to inline(v, document, depth, seen) }
            }
        }
        is List<*> -> node.map { inline(it, document, depth, seen) }
        else -> node
    }

    private fun resolve(ref: String, document: Map<String, Any>): Any? {
        var cur: Any? = document
        for (part in ref.removePrefix("#/").split('/')) {
            // Unescape as a JSON Pointer segment, with "~1" handled before "~0" so "~01" becomes
            // the literal "~1" rather than "/"; a segment missing at any step makes the whole
            // reference resolve to null.
            cur = (cur as? Map<*, *>)?.get(part.replace("~1", "/").replace("~0", "~"))
        }
        return cur
    }
}
