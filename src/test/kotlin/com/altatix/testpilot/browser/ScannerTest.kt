/*
 * Runs the real Scanner against ClientsApp, signed in with the app's accepted credentials and a
 * session file in a temp folder. It collects the whole event flow, then checks the screens,
 * screenshots, links and end event, and that nothing was saved.
 */
package com.altatix.testpilot.browser

import com.altatix.automator.auth.Credentials
import com.altatix.automator.scan.LinkFound
import com.altatix.automator.scan.ScanConfig
import com.altatix.automator.scan.ScanEnded
import com.altatix.automator.scan.Scanner
import com.altatix.automator.scan.ScreenFound
import java.nio.file.Files
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking

class ScannerTest {
    @Test
    fun `scan finds the app's screens and links and ends`() = runBlocking<Unit> {
        val dir = createTempDirectory("scan")
        ClientsApp().use { app ->
            val config = ScanConfig(app.origin, dir, account = Credentials("ann@example.com", "secret"), session = dir.resolve("session.json"))
            val events = Scanner().scan(config).toList()
            val screens = events.filterIsInstance<ScreenFound>().map { it.screen }
            // /login is not among the screens, and / only redirects, so exactly these three paths
            // are found.
            assertEquals(setOf("/clients", "/clients/1", "/clients/new"), screens.map { it.path }.toSet())
            assertTrue(screens.all { Files.exists(it.screenshot) })
            assertTrue(screens.single { it.path == "/clients/new" }.actions.any { it.role == "button" && it.name == "Save" })
            val links = events.filterIsInstance<LinkFound>().map { it.link.from to it.link.to }
            assertTrue("/clients" to "/clients/new" in links && "/clients/1" to "/clients" in links, links.toString())
            // The flow's last event is ScanEnded, with three screens and no limit reached.
            val end = events.last() as ScanEnded
            assertEquals(3 to false, end.screens to end.limited)
            // The Save button was recorded as an action but never pressed.
            assertEquals(0, app.saves.get())
        }
        dir.toFile().deleteRecursively()
    }
}
