/*
 * Exercises ApiWrites.refusal, which returns null when a request may be sent and otherwise a
 * reason. refused asserts that the reason exists and contains the given words. The helper defaults
 * to writes allowed, a fixed run token and one owned id.
 */
package com.altatix.testpilot.apiexplore

import kotlin.test.Test
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** ApiWrites.refusal: what an API explore may send. */
class ApiWritesTest {
    /**
     * The value a plain POST body has to contain to pass.
     */
    private val token = "tp-1"

    private fun refusal(method: String, path: String, body: String? = null, writes: Boolean = true, own: Set<String> = setOf("7")) =
        ApiWrites.refusal(method, path, body, writes, token, own)

    private fun refused(why: String?, words: String) = assertTrue(assertNotNull(why).contains(words), why)

    @Test
    fun `writes go only where allowed, risky posts never, and changes only to the explore's own records`() {
        refused(refusal("TRACE", "/items"), "not a method an explore sends")
        refused(refusal("POST", "/items", """{"name":"pen $token"}""", writes = false), "only reads")
        // A risky path is refused whatever the body carries; a plain one needs the token in a non-blank body.
        refused(refusal("POST", "/users/reset-password", """{"name":"$token"}"""), "is not sent while exploring")
        refused(refusal("POST", "/api/emails"), "is not sent while exploring")
        refused(refusal("POST", "/items", """{"name":"pen"}"""), "carries the run token")
        // A POST to a plain path with no body at all is allowed.
        assertNull(refusal("POST", "/items"))
        // PUT / PATCH / DELETE reach only an id this explore's POST answered with.
        refused(refusal("DELETE", "/items/9"), "only a record this explore made")
        refused(refusal("PUT", "/items/7", own = emptySet()), "(none yet)")
        // A lowercase method and a query string still match the owned id 7.
        assertNull(refusal("delete", "/items/7?hard=true"))
    }
}
