/*
 * Builds an OpenAPI document from an optional parsed one plus code-declared endpoints. `merged`
 * copies the paths into mutable maps and tags each document operation that matches a declaration
 * with `x-source`. It then adds stub operations for declarations that no document operation
 * matched. Last, it overlays `openapi`, `info` and sorted `paths` onto the input's other top-level
 * keys.
 */
package com.altatix.testpilot.scenario

/**
 * Merges code-declared endpoints into an OpenAPI document. Operations the document already
 * describes get an `x-source` extension pointing at their declaration; declared endpoints the
 * document does not describe are added under their paths and marked `x-undocumented`.
 */
object ApiDocument {
    fun merged(
        document: Map<String, Any?>?,
        declared: List<ApiEndpoint>,
        title: String,
    ): Map<String, Any?> {
        // Copies each path item into a new map with string keys, so edits never touch the input; a
        // path item that is not a map becomes empty.
        val paths: MutableMap<String, MutableMap<String, Any?>> = LinkedHashMap(
            (document?.get("paths") as? Map<*, *>)
                ?.mapValues { (_, v) -> LinkedHashMap<String, Any?>((v as? Map<*, *>)?.entries?.associate { it.key.toString() to it.value } ?: emptyMap()) }
                ?.mapKeys { (k, _) -> k.toString() } ?: emptyMap(),
        )

        // When two declarations share a key, the last one wins here.
        val byKey = declared.associateBy { ApiContract.key(it.method, it.path) }
        val documented = mutableSetOf<String>()

        for ((path, item) in paths) {
            for (method in METHODS) {
                // Only map values under the eight HTTP method names count as operations.
                val operation = item[method] as? Map<*, *> ?: continue
                val key = ApiContract.key(method, path)
                documented += key
                val endpoint = byKey[key] ?: continue
                item[method] = operation.entries.associate { it.key.toString() to it.value } +
                    ("x-source" to "${endpoint.file}:${endpoint.line}")
            }
        }

        for (endpoint in declared.filter { ApiContract.key(it.method, it.path) !in documented }) {
            val item = paths.getOrPut(endpoint.path) { LinkedHashMap() }
            val method = endpoint.method.lowercase()
            // Skips a slot that is already filled, so among duplicate declarations the first stub
            // stays.
            if (item[method] == null) {
                item[method] = mapOf(
                    "summary" to "Declared in the code, not described",
                    "x-source" to "${endpoint.file}:${endpoint.line}",
                    "x-framework" to endpoint.framework,
                    "x-undocumented" to true,
                    "parameters" to Regex("""\{(\w+)}|:(\w+)""").findAll(endpoint.path).map {
                        val name = it.groupValues[1].ifEmpty { it.groupValues[2] }
                        mapOf("name" to name, "in" to "path", "required" to true, "schema" to mapOf("type" to "string"))
                    }.toList(),
                    "responses" to emptyMap<String, Any>(),
                )
            }
        }

        val info = (document?.get("info") as? Map<*, *>)?.entries?.associate { it.key.toString() to it.value }
            ?: mapOf("title" to title, "version" to "draft")
        // Other input keys survive, while these three are replaced; a missing version becomes
        // 3.0.3.
        return (document ?: emptyMap()) + mapOf(
            "openapi" to (document?.get("openapi") ?: "3.0.3"),
            "info" to info,
            "paths" to paths.toSortedMap(),
        )
    }

    private val METHODS = listOf("get", "put", "post", "delete", "options", "head", "patch", "trace")
}
