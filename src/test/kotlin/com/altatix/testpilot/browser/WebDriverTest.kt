/*
 * Checks the browser driver against a local clients app: opening with an account or from a saved
 * session, refusing bad sign-ins, performing steps found by role and name, and holding back writes
 * in read-only mode. Each test gets a fresh app and a fresh temporary folder from the fields. The
 * after-test hook closes the app and deletes the folder, so no session file or picture carries
 * over into the next test.
 */
package com.altatix.testpilot.browser

import com.altatix.automator.auth.Credentials
import com.altatix.automator.web.SignInException
import com.altatix.automator.web.WebDriver
import com.altatix.automator.web.WebStep
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class WebDriverTest {
    private val app = ClientsApp()
    /**
     * Every path the tests hand to WebDriver.open lives under this folder, so deleting it in done
     * removes all of them.
     */
    private val dir: Path = createTempDirectory("web-driver")
    private val ann = Credentials("ann@example.com", "secret")

    @AfterTest
    fun done() {
        app.close()
        dir.toFile().deleteRecursively()
    }

    @Test
    fun `open signs in with the account, saves the session, then opens from the session alone`() = runBlocking<Unit> {
        val session = dir.resolve("auth/session.json")
        WebDriver.open(app.origin, "/", dir.resolve("a"), session, account = ann).use { driver ->
            assertTrue(Files.exists(session))
            assertTrue("heading \"Clients\"" in driver.look().outline)
        }
        // The second open passes a null account, so reaching the client page shows that the
        // session file written by the first open is enough on its own.
        WebDriver.open(app.origin, "/clients/1", dir.resolve("b"), session, account = null).use { driver ->
            val look = driver.look()
            // The exact URL check shows the open lands on the requested start path.
            assertEquals("${app.origin}/clients/1", look.url)
            assertTrue("heading \"Acme\"" in look.outline)
        }
    }

    @Test
    fun `a wrong password or no account gives SignInException`() = runBlocking<Unit> {
        val wrong = assertFailsWith<SignInException> {
            // The session path is null here, so the wrong password alone decides the outcome.
            WebDriver.open(app.origin, "/", dir, null, account = Credentials("ann@example.com", "nope"))
        }
        assertTrue("Wrong email or password" in wrong.message.orEmpty(), wrong.message)
        // With neither an account nor a session there is nothing to sign in with, and the open
        // fails the same way.
        assertFailsWith<SignInException> { WebDriver.open(app.origin, "/", dir, null, account = null) }
    }

    @Test
    fun `perform fills, clicks and sees by role and name, and fails a see for a name not on the page`() = runBlocking<Unit> {
        WebDriver.open(app.origin, "/clients/new", dir, null, account = ann).use { driver ->
            assertTrue(driver.perform(WebStep("fill", "textbox", "Name", value = "Zed")).passed)
            val saved = driver.perform(WebStep("click", "button", "Save"))
            assertTrue(saved.passed, saved.problem)
            // The Save click is expected to end on the list URL with saved=1 in its query, and to
            // leave a picture file on disk.
            assertTrue(saved.url.endsWith("/clients?saved=1"))
            assertTrue(Files.exists(saved.picture!!))
            assertTrue(driver.perform(WebStep("see", "heading", "Saved")).passed)
            // A see for a name that is absent fails the step without marking it broken, and its
            // problem text quotes the missing name.
            val missing = driver.perform(WebStep("see", "button", "Delete everything"))
            assertFalse(missing.passed)
            assertFalse(missing.broken)
            assertTrue("Delete everything" in missing.problem.orEmpty())
        }
        // Only the one Save click reached the app; the fill and the see steps added no saves.
        assertEquals(1, app.saves.get())
    }

    @Test
    fun `readOnly blocks a POST and reports it in traffic`() = runBlocking<Unit> {
        WebDriver.open(app.origin, "/clients/new", dir, null, account = ann, readOnly = true).use { driver ->
            driver.perform(WebStep("fill", "textbox", "Name", value = "Zed"))
            driver.perform(WebStep("click", "button", "Save"))
            val traffic = driver.traffic()
            // In read-only mode the POST from Save is listed in traffic as its method and path,
            // the page stays on the form, and the app's save count stays 0.
            assertEquals(listOf("POST /clients"), traffic.blocked.map { "${it.method} ${it.path}" })
            assertTrue(driver.look().url.endsWith("/clients/new"))
        }
        assertEquals(0, app.saves.get())
    }
}
