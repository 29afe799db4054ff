/*
 * Runs Playwright specs through SpecRunner against ClientsApp. A session file holding the sid
 * cookie signs the browser in, so /clients loads without the form. The passing spec runs on a port
 * from FreePort, where PageScreencast waits for a frame. The failing spec is checked for its line,
 * message and screenshot.
 */
package com.altatix.testpilot.browser

import com.altatix.automator.spec.FreePort
import com.altatix.automator.spec.PageScreencast
import com.altatix.automator.spec.SpecEvent
import com.altatix.automator.spec.SpecRun
import com.altatix.automator.spec.SpecRunner
import com.altatix.automator.spec.SpecStatus
import java.nio.file.Files
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

class SpecRunnerTest {
    private fun spec(check: String) = """
        import { test, expect } from '@playwright/test';

        test('clients', async ({ page }) => {
          await test.step('Open the list', async () => {
            await page.goto('/clients');
          });
          await test.step('Check the heading', async () => {
            $check
          });
        });
    """.trimIndent()

    @Test
    fun `a good spec passes signed in from the session, with screencast frames, and a bad one reports its failing line`() = runBlocking<Unit> {
        val dir = createTempDirectory("spec")
        val session = dir.resolve("session.json")
        // The cookie matches ClientsApp's sid=ok check on domain 127.0.0.1.
        Files.writeString(
            session,
            """{"cookies":[{"name":"sid","value":"ok","domain":"127.0.0.1","path":"/","expires":-1,"httpOnly":false,"secure":false,"sameSite":"Lax"}],"origins":[]}""",
        )
        ClientsApp().use { app ->
            val port = FreePort.find()
            // Started before the run so it is already waiting while the spec runs; after 30 s it
            // gives null, which assertNotNull rejects.
            val frame = async { withTimeoutOrNull(30.seconds) { PageScreencast(port).frames().first() } }
            val good = SpecRunner.run(
                SpecRun(spec("await expect(page.getByRole('heading', { name: 'Clients' })).toBeVisible(); " +
                    // The page keeps painting for a while, so the screencast has frames to send even when it starts late.
                    "for (let i = 0; i < 30; i++) { await page.evaluate(n => document.body.append(String(n)), i); await page.waitForTimeout(100); }"),
                    app.origin, session, folder = dir.resolve("good"), port = port),
            ).toList()
            // durationMs is copied from the actual event, so only the PASSED status is really
            // compared.
            assertEquals(SpecEvent.Ended(SpecStatus.PASSED, (good.last() as SpecEvent.Ended).durationMs), good.last(), good.toString())
            assertEquals(listOf("Open the list", "Check the heading"), good.filterIsInstance<SpecEvent.StepEnded>().map { it.title })
            assertTrue(good.any { it is SpecEvent.ActionBegan })
            assertTrue(assertNotNull(frame.await()).jpeg.isNotEmpty())

            val bad = SpecRunner.run(
                SpecRun(spec("await expect(page.getByRole('heading', { name: 'Nobody' })).toBeVisible({ timeout: 1000 });"),
                    app.origin, session, folder = dir.resolve("bad")),
            ).toList()
            val failed = bad.filterIsInstance<SpecEvent.Failed>().single()
            assertEquals(8, failed.line, failed.toString())
            // The message names the missing heading and holds no ANSI escape character.
            assertTrue("Nobody" in failed.message && '\u001b' !in failed.message)
            assertTrue(Files.exists(assertNotNull(failed.screenshot)))
            assertEquals(SpecStatus.FAILED, (bad.last() as SpecEvent.Ended).status)
        }
        // The folder is deleted only after the app has been closed.
        dir.toFile().deleteRecursively()
    }
}
