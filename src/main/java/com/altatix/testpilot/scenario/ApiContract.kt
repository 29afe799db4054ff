package com.altatix.testpilot.scenario

/**
 * The written down API of one origin — its operations, each also looked up by the endpoint it
 * describes.
 */
data class ApiContract(
    /** Where [endpoints] came from. */
    val source: String,
    /** The contract's own name, when it gave one. */
    val title: String?,
    /** The operations the contract declares. */
    val endpoints: List<ApiEndpoint>,
    /** Each declared operation, rendered as its own lines. Keyed `"GET /path"`. */
    val operations: Map<String, String>,
) {

    /**
     * Keys that normalize alike collapse into one, and the later entry wins.
     */
    private val byKey = operations.mapKeys { (said, _) -> key(said.substringBefore(' '), said.substringAfter(' ')) }

    /** What the contract says of this operation, or nothing when it did not say anything to read. */
    fun of(endpoint: ApiEndpoint): String? = byKey[key(endpoint.method, endpoint.path)]

    /** This contract's endpoints, then every one of [code] it does not already declare. */
    fun with(code: List<ApiEndpoint>): List<ApiEndpoint> {
        val known = endpoints.map { key(it.method, it.path) }.toSet()
        // Declared endpoints come first and keep their order. A code endpoint is added only when
        // no declared one has the same key.
        return endpoints + code.filter { key(it.method, it.path) !in known }
    }

    companion object {
        /**
         * One operation, whatever writes its path: `GET /posts/{id}` and `get /posts/:id` are the same.
         * A path parameter is matched by position, never by name.
         */
        fun key(method: String, path: String): String {
            // For example, "get /posts/:id/" gives "GET /posts/{}", and an empty path gives "GET
            // /".
            val shape = PARAMETER.replace(path, "{}").trimEnd('/').ifEmpty { "/" }
            return "${method.uppercase()} $shape"
        }

        private val PARAMETER = Regex("""\{[^}/]+\}|:[A-Za-z_]\w*|\$[A-Za-z_]\w*|<[^>/]+>""")
    }
}
