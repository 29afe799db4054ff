/*
 * Models one HTTP operation read from an OpenAPI-style map and tests concrete request paths
 * against its templated path. `of` walks each path item's method keys, taking the group from the
 * first tag unless that tag names a framework, and otherwise from groupOf. `matches` compares
 * methods case-insensitively, strips the query, fragment and trailing slashes, then checks the
 * path against a lazily built regex in which each {param} or :param placeholder matches exactly
 * one segment.
 */
package com.altatix.testpilot.apiexplore

/**
 * One operation read from an OpenAPI document's `paths`.
 */
data class ApiOperation(
    val method: String,
    val path: String,
    val group: String,
    val summary: String? = null,
    /** The operation's `x-source` extension; null when absent. */
    val source: String? = null,
) {
    /** "METHOD /path". */
    val key: String get() = "$method $path"

    /**
     * For /users/{id}/ the template trims to /users/{id} and splits into "/users/" and "", giving
     * a pattern that matches /users/42 but not /users/42/x.
     */
    private val pattern: Regex by lazy {
        val norm = path.trimEnd('/').ifEmpty { "/" }
        val params = PARAMETER_RE.findAll(path).toList()
        val parts = PARAMETER_RE.split(norm)
        val joined = buildString {
            parts.forEachIndexed { i, part ->
                append(Regex.escape(part))
                if (i < params.size) append("[^/]+") // one segment — never across "/"
            }
        }
        Regex(joined)
    }

    /** True when a concrete request path satisfies this operation's form. */
    fun matches(method: String, path: String): Boolean {
        if (!method.equals(this.method, ignoreCase = true)) return false
        // An empty result, as from "/" or "?a=1", becomes "/" so the root route can still match.
        val p = path.substringBefore('?').substringBefore('#').trimEnd('/').ifEmpty { "/" }
        return pattern.matches(p)
    }

    companion object {
        fun of(document: Map<String, Any?>): List<ApiOperation> {
            val paths = document["paths"] as? Map<*, *> ?: return emptyList()
            return paths.flatMap { (path, item) ->
                val p = item as? Map<*, *> ?: return@flatMap emptyList()
                METHODS.mapNotNull { method ->
                    val op = p[method] as? Map<*, *> ?: return@mapNotNull null
                    // Only the first tag is considered; a tags value that is not a list gives no
                    // tag.
                    val tag = (op["tags"] as? List<*>)?.firstOrNull()?.toString()
                        ?.takeUnless { it.matches(FRAMEWORKS) }
                    ApiOperation(
                        method = method.uppercase(),
                        path = path.toString(),
                        group = tag ?: groupOf(path.toString()),
                        summary = (op["summary"] as? String)?.takeIf { it.isNotBlank() },
                        source = op["x-source"] as? String,
                    )
                }
            }
        }

        /** First meaningful segment (skips /api, /v1, and path placeholders). */
        fun groupOf(path: String): String = path.split('/')
            .filter {
                // For example, /api/v1.2/{id}/orders yields "orders"; a path made only of such
                // segments yields "/".
                it.isNotEmpty() &&
                    !Regex("^(api|v\\d+(\\.\\d+)?)$", RegexOption.IGNORE_CASE).matches(it) &&
                    !it.startsWith("{") &&
                    !it.startsWith(":")
            }
            .firstOrNull() ?: "/"

        private val PARAMETER_RE = Regex("""\{[^}]+\}|:[A-Za-z_]\w*""")
        private val METHODS = listOf("get", "post", "put", "patch", "delete", "head", "options")

        // A tag that only names a framework is not used as the operation's group.
        private val FRAMEWORKS = Regex(
            "^(micronaut|spring|ktor|express|fastapi|flask|django|rails|gin|echo|nestjs|koa|hono|laravel|aspnet|quarkus|javalin)$",
            RegexOption.IGNORE_CASE,
        )
    }
}
