/*
 * Checks scan parsing and records without a browser. AriaOutline.parse turns an ARIA snapshot's
 * text into AriaNode entries, and ScanPaths.follow maps each link URL to an in-app path or to
 * null. ScanCoverage and ScannedScreen must survive a Jackson round-trip with the Kotlin module.
 */
package com.altatix.testpilot.automator

import com.altatix.automator.scan.AriaNode
import com.altatix.automator.scan.AriaOutline
import com.altatix.automator.scan.ScanCoverage
import com.altatix.automator.scan.ScanPaths
import com.altatix.automator.scan.ScannedScreen
import com.altatix.automator.scan.ScreenRequest
import com.altatix.automator.scan.UseCaseCoverage
import com.altatix.automator.scan.UseCaseStep
import com.altatix.automator.web.WebStep
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.KotlinModule
import tools.jackson.module.kotlin.readValue

class ScanTest {
    // Taken from Playwright's page.locator("body").ariaSnapshot() in Chromium.
    private val snapshot = """
        - navigation:
          - link "Home":
            - /url: /
          - link "Open clients":
            - /url: /clients?status=open
          - link "Help":
            - /url: https://example.com/help
          - link "Mail us":
            - /url: mailto:a@b.c
          - link "Sign out":
            - /url: /logout
          - link "Report":
            - /url: report.pdf
        - main:
          - heading "Clients" [level=1]
          - heading "Filters" [level=2]
          - text: Name
          - textbox "Name"
          - button "New client"
          - paragraph: "Showing 2 clients: all open"
          - list:
            - listitem:
              - link "Ada \"Countess\" Lovelace":
                - /url: clients/7
            - listitem:
              - link "Bob":
                - /url: /clients/8/#notes
          - checkbox "Only mine" [checked]
    """.trimIndent()

    @Test
    fun `an ARIA snapshot parses into nodes and its links into app paths`() {
        val nodes = AriaOutline.parse(snapshot)
        // The [level=1] attribute becomes the node's third field.
        assertEquals(AriaNode("heading", "Clients", 1), nodes.first { it.role == "heading" })
        // Escaped quotes in a name are unescaped, and a link's /url child becomes its url, kept
        // relative as written.
        assertEquals(AriaNode("link", "Ada \"Countess\" Lovelace", url = "clients/7"), nodes.first { it.name.startsWith("Ada") })
        // A "text:" line gives a text node named by its value.
        assertEquals(AriaNode("text", "Name"), nodes.first { it.role == "text" })
        // Only links, the textbox, the button and the checkbox count as actionable, in snapshot
        // order. Headings, text, the paragraph and list items are left out.
        assertEquals(
            listOf("Home", "Open clients", "Help", "Mail us", "Sign out", "Report", "Name", "New client", "Ada \"Countess\" Lovelace", "Bob", "Only mine"),
            nodes.filter { it.role in AriaOutline.ACTIONABLE }.map { it.name },
        )
        val origin = "http://127.0.0.1:3000"
        // Every link is followed as if found on /clients.
        val followed = nodes.filter { it.url != null }.map { ScanPaths.follow(origin, "/clients", it.url!!, it.name) }
        // Relative "clients/7" resolves against /clients to /clients/7, and "/clients/8/#notes"
        // loses its fragment and trailing slash. The other-origin link, mailto, /logout and
        // report.pdf all give null.
        assertEquals(listOf("/", "/clients?status=open", null, null, null, null, "/clients/7", "/clients/8"), followed)
        // An ordinary path is still dropped when the link's name is "Log out", so the name is
        // checked as well as the URL.
        assertNull(ScanPaths.follow(origin, "/", "/settings", "Log out"))
        // An absolute URL on the same origin reduces to its path, without the trailing slash.
        assertEquals("/clients/7", ScanPaths.follow(origin, "/", "http://127.0.0.1:3000/clients/7/"))
    }

    @Test
    fun `coverage records round-trip through Jackson`() {
        // The Kotlin module lets Jackson build these classes through their constructors, default
        // values included.
        val mapper = JsonMapper.builder().addModule(KotlinModule.Builder().build()).build()
        val coverage = ScanCoverage(
            useCases = listOf(UseCaseCoverage("u1", "Add a client", steps = listOf(UseCaseStep("Open", WebStep("navigate", value = "/clients"))))),
            summary = "one",
        )
        assertEquals(coverage, mapper.readValue<ScanCoverage>(mapper.writeValueAsString(coverage)))
        // Includes a Path field and nested lists, which must read back equal.
        val screen = ScannedScreen("/c", "C", null, Path.of("/tmp/c.jpg"), listOf(AriaNode("button", "Go")), listOf(ScreenRequest("GET", "/api", 200)), 1, 200)
        assertEquals(screen, mapper.readValue<ScannedScreen>(mapper.writeValueAsString(screen)))
    }
}
