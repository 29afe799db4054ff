package com.altatix.testpilot.usecase

import com.altatix.client.response.TestApiCall
import com.altatix.client.response.TestApiUseCase
import com.altatix.testpilot.scenario.ApiContract
import java.security.MessageDigest

/**
 * The deterministic, API-shaped key for an API use case, built from the calls it exercised.
 * Reads are excluded from the identity when the use case changes anything.
 */
object ApiUseCaseKey {

    /**
     * Reads are excluded from a use case's identity: a use case is named by what it *changes*.
     * A flow with no `POST`/`PUT`/`PATCH`/`DELETE` is read-only and keys on its calls and title.
     */
    private val READS = setOf("GET", "HEAD", "OPTIONS")

    /**
     * A use case's identity, derived from the API calls it exercised.
     *
     * Calls of the use case that are not found in [calls] are ignored.
     */
    fun of(
        useCase: TestApiUseCase,
        calls: List<TestApiCall>,
    ): String {
        // If two calls share an id, the last one in calls wins.
        val byId = calls.associateBy { it.id }
        // `sorted()` makes the key independent of the order the calls were found.
        val identity = run {
            val calledOperations = useCase.calls.mapNotNull(byId::get).map { call ->
                // Without a declared operation, fall back to the method and the path without its query.
                val said = call.operation ?: "${call.method} ${call.path.substringBefore('?')}"
                // A declared operation may carry a query, so it is stripped again. Without a
                // space, method and path both become the whole string.
                ApiContract.key(said.substringBefore(' '), said.substringAfter(' ').substringBefore('?'))
            }
            val changes = calledOperations
                .filter { it.substringBefore(' ') !in READS }
                .distinct()
                .sorted()
            if (changes.isNotEmpty()) {
                "changes=${changes.joinToString(",")}"
            } else {
                // Read-only flows over the same calls are told apart by title. Trimming and
                // lowercasing keep spacing or case edits from renaming them.
                val reads = calledOperations.distinct().sorted().joinToString(",")
                "reads=$reads|title=${useCase.title.trim().lowercase()}"
            }
        }
        // Any change to the identity text or its prefix renames every use case.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("api|$identity".toByteArray())
            .take(6) // the first 12 hex chars
            .joinToString("") { "%02x".format(it) }
        return "uc_$digest"
    }
}
