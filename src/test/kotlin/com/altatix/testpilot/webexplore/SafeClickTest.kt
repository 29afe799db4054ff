/*
 * Checks SafeClick.commit on buttons built here. It answers null when the click may go ahead and
 * otherwise a reason, and each refusal is matched by a phrase of that reason for paying,
 * publishing, changing others' rows and creating without the scan's token.
 */
package com.altatix.testpilot.webexplore

import com.altatix.automator.web.PageElement
import com.altatix.testpilot.agent.explorer.SafeClick
import kotlin.test.Test
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** SafeClick.commit: what an explorer may commit, and only with the scan's own data. */
class SafeClickTest {
    private val token = "tp-1"

    /**
     * Builds a button named name, with around as the text shown near it. typedOwn and mayCreate
     * are passed straight on to commit.
     */
    private fun commit(name: String, around: String? = null, typedOwn: Boolean = true, mayCreate: Boolean = true) =
        SafeClick.commit(name, PageElement("button", name, null, "button", false, false, null, null, null, null, around), token, typedOwn, mayCreate)

    /**
     * assertNotNull fails when the click was allowed; otherwise it returns the reason, which must
     * contain words.
     */
    private fun refused(why: String?, words: String) = assertTrue(assertNotNull(why).contains(words), why)

    @Test
    fun `never-done actions and others' records are refused, the scan's own record is changed, and creating needs the token`() {
        // Paying or publishing is refused even with the scan's own data, and reported before read-only.
        refused(commit("Pay now", around = "Order $token"), "never done")
        refused(commit("Publish", mayCreate = false), "never done")
        // Changing a record needs its row to show the token; typing the token on the screen does not count.
        refused(commit("Delete", around = "Task real-9"), "does not show the scan's token")
        assertNull(commit("Delete", around = "Task $token"))
        // Creating needs the token typed on this screen or shown around the button.
        refused(commit("Save", typedOwn = false), "Nothing of the scan's own was typed")
        assertNull(commit("Save"))
    }
}
