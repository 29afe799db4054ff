// Replacement for the maker's com.altatix.automator.api.ApiRunner: written from this project's callers.
package com.altatix.automator.api

import com.altatix.automator.site.Origins
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.concurrent.Executors
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper
import tools.jackson.databind.node.JsonNodeFactory

/**
 * Runs API cases step by step over the transport that [transport] opens (one per run, used and
 * closed on the run's own thread).
 */
class ApiRunner(private val transport: () -> ApiTransport = { HttpApiTransport() }) {

    /**
     * Runs [case] against [origin] (a loopback address), filling `{name}` from [environment] and the
     * values saved so far into path, query, headers and body. Emits one [ApiCaseFinished]. Throws
     * [IllegalArgumentException] for a case it cannot build.
     */
    fun run(case: ApiCase, origin: String, environment: Map<String, String>): Flow<ApiEvent> = flow {
        Origins.requireLoopback(origin)
        ApiCases.problems(case).takeIf { it.isNotEmpty() }?.let { throw IllegalArgumentException(it.joinToString(" ")) }
        val thread = Executors.newSingleThreadExecutor { Thread(it, "api-runner").apply { isDaemon = true } }
        try {
            val result = withContext(thread.asCoroutineDispatcher()) { steps(case, origin.trimEnd('/'), environment) }
            emit(ApiCaseFinished(result))
        } finally {
            thread.shutdownNow()
        }
    }

    private suspend fun steps(case: ApiCase, origin: String, environment: Map<String, String>): ApiCaseResult {
        val startedAt = System.currentTimeMillis()
        val traceId = hex(16)
        val values = environment.toMutableMap()
        val results = mutableListOf<ApiStepResult>()
        var status = ApiCaseStatus.PASSED
        var open: ApiTransport? = null
        try {
            for ((index, step) in case.steps.withIndex()) {
                val spanId = hex(8)
                val query = step.query.entries.joinToString("&") { (k, v) -> enc(fill(k, values)) + "=" + enc(fill(v, values)) }
                val path = fill(step.path, values)
                val url = origin + path + if (query.isEmpty()) "" else (if ('?' in path) "&" else "?") + query
                val body = step.json?.let { fill(it, values).toString() } ?: step.body?.let { fill(it, values) }
                val headers = buildMap {
                    if (step.json != null) put("Content-Type", "application/json")
                    (case.headers + step.headers).forEach { (k, v) -> put(k, fill(v, values)) }
                    put("traceparent", "00-$traceId-$spanId-01")
                }
                val request = ApiRequest(step.method.uppercase(), url, headers, body?.toByteArray(), step.timeoutMs ?: TIMEOUT_MS)
                val response = try {
                    runInterruptible { (open ?: transport().also { open = it }).send(request) }
                } catch (e: Exception) {
                    if (e is kotlinx.coroutines.CancellationException) throw e
                    results += ApiStepResult(
                        index, step.name, request.method, url, false, headers, body, null, emptyMap(), null, 0,
                        emptyMap(), listOf("The request could not be sent."), e.message ?: e.javaClass.simpleName, spanId,
                    )
                    status = ApiCaseStatus.ERROR
                    break
                }
                val text = response.body.toString(Charsets.UTF_8)
                val json = runCatching { MAPPER.readTree(text) }.getOrNull()
                val failures = checks(step.expect, response, json)
                val saved = if (failures.isEmpty()) save(step.save, json, failures) else emptyMap()
                values += saved
                results += ApiStepResult(
                    index, step.name, request.method, url, failures.isEmpty(), headers, body, response.status,
                    response.headers.mapValues { it.value.joinToString(", ") }, text, response.elapsedMs, saved, failures, null, spanId,
                )
                if (failures.isNotEmpty()) {
                    status = ApiCaseStatus.FAILED
                    break
                }
            }
        } finally {
            open?.let { runCatching { it.close() } }
        }
        return ApiCaseResult(status, startedAt, System.currentTimeMillis(), traceId, results)
    }

    private fun checks(expect: ApiExpect, response: ApiResponse, json: JsonNode?): MutableList<String> {
        val failures = mutableListOf<String>()
        expect.status?.let { if (response.status != it) failures += "Expected status $it, got ${response.status}." }
        expect.headers.forEach { (name, value) ->
            val got = response.header(name)
            if (got == null || !got.contains(value, ignoreCase = true)) failures += "Expected header $name to contain \"$value\", got ${got?.let { "\"$it\"" } ?: "none"}."
        }
        expect.maxMs?.let { if (response.elapsedMs > it) failures += "Expected an answer within $it ms, took ${response.elapsedMs} ms." }
        expect.json.forEach { check ->
            val node = json?.let { at(it, check.path) }
            val here = node != null && !node.isMissingNode
            if (check.present == true && !here) failures += "Expected ${check.path} to be present."
            if (check.present == false && here) failures += "Expected ${check.path} to be absent."
            check.equalTo?.let { want ->
                if (node == null || !same(node, want)) failures += "Expected ${check.path} to equal $want, got ${node ?: "nothing"}."
            }
            check.type?.let { type ->
                if (node == null || typeOf(node) != type && !(type == "integer" && node.isIntegralNumber)) failures += "Expected ${check.path} to be a $type, got ${node?.let(::typeOf) ?: "nothing"}."
            }
            check.contains?.let { part ->
                val got = node?.let { if (it.isValueNode) it.asString() else it.toString() }
                if (got == null || !got.contains(part)) failures += "Expected ${check.path} to contain \"$part\", got ${node ?: "nothing"}."
            }
        }
        return failures
    }

    private fun save(save: Map<String, String>, json: JsonNode?, failures: MutableList<String>): Map<String, String> = buildMap {
        save.forEach { (name, path) ->
            val node = json?.let { at(it, path) }
            if (node == null || node.isMissingNode || node.isNull) failures += "Could not save $name: nothing at $path."
            else put(name, if (node.isValueNode) node.asString() else node.toString())
        }
    }

    /** Helpers shared by runs. */
    companion object {
        private const val TIMEOUT_MS = 30_000L
        private val MAPPER = JsonMapper.builder().build()
        private val RANDOM = SecureRandom()
        private val PLACEHOLDER = Regex("""\{([A-Za-z_][A-Za-z0-9_.-]*)\}""")
        private val PART = Regex("""\.([^.\[]+)|\[(\d+)]|\['([^']*)']|\["([^"]*)"]""")

        /** An environment value handed to a run, taken as written. */
        fun given(value: String): String = value

        private fun fill(text: String, values: Map<String, String>): String =
            PLACEHOLDER.replace(text) { m -> values[m.groupValues[1]] ?: m.value }

        private fun fill(node: JsonNode, values: Map<String, String>): JsonNode = when {
            node.isString -> JsonNodeFactory.instance.stringNode(fill(node.asString(), values))
            node.isObject -> JsonNodeFactory.instance.objectNode().also { copy ->
                node.properties().forEach { (k, v) -> copy.set(k, fill(v, values)) }
            }
            node.isArray -> JsonNodeFactory.instance.arrayNode().also { copy -> node.forEach { copy.add(fill(it, values)) } }
            else -> node
        }

        private fun at(root: JsonNode, path: String): JsonNode? {
            if (!path.startsWith("$")) return null
            var node: JsonNode = root
            val rest = path.substring(1)
            var i = 0
            while (i < rest.length) {
                val m = PART.matchAt(rest, i) ?: return null
                node = when {
                    m.groups[1] != null -> node.path(m.groupValues[1])
                    m.groups[2] != null -> node.path(m.groupValues[2].toInt())
                    m.groups[3] != null -> node.path(m.groupValues[3])
                    else -> node.path(m.groupValues[4])
                }
                i = m.range.last + 1
            }
            return node
        }

        private fun same(got: JsonNode, want: JsonNode): Boolean =
            if (got.isNumber && want.isNumber) got.decimalValue().compareTo(want.decimalValue()) == 0 else got == want

        private fun typeOf(node: JsonNode): String = when {
            node.isMissingNode -> "missing"
            node.isString -> "string"
            node.isNumber -> "number"
            node.isBoolean -> "boolean"
            node.isObject -> "object"
            node.isArray -> "array"
            else -> "null"
        }

        private fun enc(text: String) = URLEncoder.encode(text, Charsets.UTF_8)

        private fun hex(bytes: Int) = ByteArray(bytes).also(RANDOM::nextBytes).joinToString("") { "%02x".format(it) }
    }
}
