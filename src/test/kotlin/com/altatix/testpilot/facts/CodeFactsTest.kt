/*
 * Checks that CodeFacts hashes app files read through an AppSource, giving hashes only for files
 * that exist and a new hash once a file's text changes.
 */
package com.altatix.testpilot.facts

import com.altatix.testpilot.scenario.ApiEndpoint
import com.altatix.testpilot.scenario.AppSource
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals

class CodeFactsTest {

    @Test
    fun `code facts report a changed file's hash`() = runBlocking {
        val files = mutableMapOf("a.txt" to "hello\n")
        // An in-memory AppSource whose read returns null for an absent file; gone.txt is therefore
        // left out of the result map, not given an empty entry.
        val facts = CodeFacts(object : AppSource {
            override suspend fun endpoints() = emptyList<ApiEndpoint>()
            override suspend fun read(file: String) = files[file]
        })
        // The hash git gives the same content.
        assertEquals(mapOf("a.txt" to "ce013625030ba8dba906f756967f9e9ca394464a"), facts.hashes(listOf("a.txt", "gone.txt")))
        files["a.txt"] = "hello, world\n"
        val moved = facts.hashes(listOf("a.txt")).getValue("a.txt")
        assertNotEquals("ce013625030ba8dba906f756967f9e9ca394464a", moved)
        // The new hash equals FileHash.of applied to the new text, so the two methods agree.
        assertEquals(FileHash.of("hello, world\n"), moved)
    }
}
