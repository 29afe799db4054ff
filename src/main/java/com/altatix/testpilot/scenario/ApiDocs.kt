package com.altatix.testpilot.scenario

import com.altatix.testpilot.TestPilotException

/** Reads written down API documents as structured data. */
interface ApiDocs {

    /** What the reader produces for [source]. */
    suspend fun read(source: String): Map<String, Any>

    /** The written down documents in the project. None by default. */
    suspend fun files(): List<String> = emptyList()

    /** The documents served for [origin]. None by default. */
    suspend fun served(origin: String): List<String> = emptyList()

    companion object {
        const val CODE = "code"

        /** A reader that fails on every read, saying reading is not set up. */
        val NONE: ApiDocs = object : ApiDocs {
            // Only `read` fails. The `files` and `served` defaults return empty lists, so listing
            // with this reader yields nothing.
            override suspend fun read(source: String): Map<String, Any> = throw TestPilotException(
                422,
                "Reading API documents is not set up in this app.",
            )
        }
    }
}
