/*
 * Drives the project host end to end on fresh temporary folders and a SQLite store. The host is
 * built over the data folder, the app folder and the store, and each test calls its projects,
 * setup, browser and app members the way the host does, reading failures as the status carried by
 * TestPilotException. Two tests start an in-process HttpServer through signInApp, whose form and
 * cookie decide whether a request counts as signed in; its handle is kept in server so close can
 * stop it. Every test instance gets new folders, so no state passes from one test to the next.
 */
package com.altatix.testpilot.setup

import com.altatix.client.Json
import com.altatix.client.request.TestCaseRequest
import com.altatix.client.request.TestExpectRequest
import com.altatix.client.request.TestProjectRequest
import com.altatix.client.request.TestSetupRequest
import com.altatix.client.request.TestStepRequest
import com.altatix.client.request.TestTargetRequest
import com.altatix.client.response.TestApiAuth
import com.altatix.testpilot.TestPilotException
import com.altatix.testpilot.example.Example
import com.altatix.testpilot.example.ProjectsHost
import com.altatix.testpilot.store.SqliteTestPilotStore
import com.microsoft.playwright.Page
import com.microsoft.playwright.options.AriaRole
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** Jobs 10–12: projects, their targets, sign-ins and secrets, and the API description, built as the host builds them. */
class ProjectSetupTest {
    /**
     * Projects are created against this folder, and the OpenAPI test writes docs/openapi.json
     * under it for the host to find.
     */
    private val app = Files.createTempDirectory("testpilot-app")
    private val data = Files.createTempDirectory("testpilot-data")
    /**
     * The store file lives in the data folder, and the same store object is handed to the host on
     * the next line.
     */
    private val store = SqliteTestPilotStore.open(data)
    private val host = ProjectsHost(data, app, store)
    /**
     * Stays null unless signInApp runs; close stops it only when set.
     */
    private var server: HttpServer? = null

    @AfterTest
    fun close() {
        // The host is shut before the store it was built on, then any server the test started.
        host.close()
        store.close()
        server?.stop(0)
    }

    @Test
    fun `projects are created, listed, renamed and deleted, one name to a folder`() = runBlocking<Unit> {
        val projects = host.projects
        val shop = projects.create(app, TestProjectRequest("Shop"))
        val admin = projects.create(app, TestProjectRequest("Admin"))
        // Differing from "Shop" only by case and surrounding spaces is still a clash: the second
        // name is refused with 409 and nothing is added.
        assertEquals(409, assertFailsWith<TestPilotException> { projects.create(app, TestProjectRequest(" shop ")) }.status)
        // Listed in the order they were created.
        assertEquals(listOf("Shop", "Admin"), projects.list(app).map { it.name })
        assertEquals("Store", projects.update(shop.id, TestProjectRequest("Store")).name)
        projects.delete(admin.id)
        assertEquals(listOf("Store"), projects.list(app).map { it.name })
        // Once deleted, the project is gone for get as well as for list.
        assertEquals(404, assertFailsWith<TestPilotException> { projects.get(admin.id) }.status)
    }

    @Test
    fun `a target saved with a secret says it has one and never shows it`() = runBlocking<Unit> {
        val project = host.projects.create(app, TestProjectRequest("Api")).id
        // The secret is sent only in this first save.
        val api = TestTargetRequest(kind = "api", origin = "http://127.0.0.1:9", signIn = "token", secret = "s3cret-token", apiAuth = TestApiAuth())
        host.setup.save(project, TestSetupRequest(targets = listOf(api)))
        // Saved again without it, the target keeps its secret.
        val shown = host.setup.save(project, TestSetupRequest(targets = listOf(api.copy(id = "api-1", secret = null))))
        assertTrue(shown.targets.single().hasSecret)
        // The secret must appear in neither the save's JSON nor a fresh read of the setup.
        assertFalse("s3cret-token" in Json.write(shown) + Json.write(host.setup.setup(project)))
        // The stored token still reaches the app side when access is asked for the target's
        // origin.
        assertEquals("s3cret-token", host.app().access(project, "http://127.0.0.1:9")?.api?.token)
    }

    @Test
    fun `an account signs in through the app's form in Chromium, and a sign-in is kept and forgotten`() = runBlocking<Unit> {
        val origin = signInApp()
        val project = host.projects.create(app, TestProjectRequest("Shop")).id
        // A wrong password makes the check fail; its message becomes the assertion message, so a
        // failure shows why.
        host.setup.save(project, account(origin, "wrong"))
        val refused = host.setup.checkSignIn(project)
        assertFalse(refused.ok, refused.message)
        host.setup.save(project, account(origin, "right"))
        val checked = host.setup.checkSignIn(project)
        assertTrue(checked.ok, checked.message)
        // A passing check keeps the session; forgetting clears it, and keepSignIn then fails with
        // 409 because no signed-in browser session exists yet.
        assertTrue(checked.setup.sessionKept)
        assertFalse(host.setup.forgetSignIn(project).sessionKept)
        assertEquals(409, assertFailsWith<TestPilotException> { host.setup.keepSignIn(project) }.status)
        // A person signs in in the host's browser; keeping keeps that sign-in.
        host.browser.at(origin) { page ->
            page.getByLabel("Email").fill("ann@example.com")
            // The form's labels wrap their inputs, so getByLabel finds the fields by the label
            // text.
            page.getByLabel("Password").fill("right")
            page.getByRole(AriaRole.BUTTON, Page.GetByRoleOptions().setName("Sign in")).click()
            // The Clients heading is served only once the cookie from /login is present, so
            // waiting for it proves the sign-in took.
            page.getByText("Clients").waitFor()
        }
        // Only now, with the host's own browser signed in, can the sign-in be kept.
        assertTrue(host.setup.keepSignIn(project).sessionKept)
        assertNotNull(host.setup.session(project))
    }

    @Test
    fun `the code and a written OpenAPI document are offered and checked, and the chosen one gives the contract`() = runBlocking<Unit> {
        // The docs folder must exist before the file is written into it.
        Files.createDirectories(app.resolve("docs"))
        Files.writeString(
            app.resolve("docs/openapi.json"),
            """{"openapi":"3.0.3","info":{"title":"Shop API","version":"1"},"paths":{
              "/api/items":{"get":{"summary":"Lists items","responses":{"200":{"description":"The items"}}},
                            "post":{"summary":"Adds an item","responses":{"201":{"description":"Added"}},"requestBody":{"content":{"application/json":
                              {"schema":{"type":"object","properties":{"title":{"type":"string","description":"${"Long prose. ".repeat(250)}"}}}}}}}},
              "/api/items/{id}":{"get":{"summary":"One item","responses":{"200":{"description":"The item"}}}}}}""",
        )
        val project = host.projects.create(app, TestProjectRequest("Shop")).id
        // The code is always offered first, then each OpenAPI file found in the app folder.
        assertEquals(listOf("code", "docs/openapi.json"), host.setup.apiDocs(project).options.map { it.value })
        // The code finds no endpoints of its own.
        assertNotNull(host.setup.checkApiDocs(project, "code").problem)
        val checked = host.setup.checkApiDocs(project, "docs/openapi.json")
        // Three operations over two paths are counted as documented.
        assertEquals("Shop API" to 3, checked.title to checked.documented)
        host.setup.save(project, TestSetupRequest(apiDocs = "docs/openapi.json"))
        // The contract comes from the docs chosen in the saved setup.
        val contract = assertNotNull(host.app().contract(project))
        assertEquals(setOf("GET /api/items", "POST /api/items", "GET /api/items/{id}"), contract.operations.keys)
        assertTrue("Lists items" in contract.operations.getValue("GET /api/items"))
        // Too long whole, the operation is told without its prose, yet keeps its body's field named title.
        val adds = contract.operations.getValue("POST /api/items")
        // The trimmed operation loses the long description but keeps the title field's type.
        assertTrue("Long prose" !in adds && "\"title\":{\"type\":\"string\"}" in adds, adds)
        val document = host.setup.apiDocument(project)
        assertEquals("docs/openapi.json", document.source)
        // The document is returned parsed, its paths as a map keyed by path.
        assertEquals(setOf("/api/items", "/api/items/{id}"), (document.document["paths"] as Map<*, *>).keys)
    }

    @Test
    fun `a pilot run of a case in a project with a kept sign-in carries the session`() = runBlocking<Unit> {
        val origin = signInApp()
        // Built with an empty environment map.
        Example(data.resolve("example"), app, emptyMap()).use { example ->
            val project = example.project().id
            example.host.setup.save(project, account(origin, "right"))
            // Signing in with the right password is checked first so that a session is kept.
            assertTrue(example.host.setup.checkSignIn(project).setup.sessionKept)
            // With a wrong password the run cannot sign in itself: only the kept sign-in gets it past the 401.
            example.host.setup.save(project, account(origin, "wrong"))
            // The server answers /api/me only for a signed-in cookie.
            val me = TestStepRequest(name = "Me", method = "GET", path = "/api/me", expect = TestExpectRequest(status = 200))
            val case = example.pilot.save(project, TestCaseRequest(title = "Me", origin = origin, steps = listOf(me)))
            val run = example.pilot.run(case.id)
            assertEquals("passed", run.state, run.toString())
            example.host.setup.forgetSignIn(project)
            // Once the sign-in is forgotten, the same case can no longer get past the 401 and ends
            // in error.
            assertEquals("error", example.pilot.run(case.id).state)
        }
    }

    /** A web target signing in as ann@example.com with [password]. */
    private fun account(origin: String, password: String) = TestSetupRequest(
        targets = listOf(TestTargetRequest(kind = "web", origin = origin, signIn = "account", username = "ann@example.com", secret = password)),
    )

    /** A small app whose pages and `/api/me` need a sign-in through its form: ann@example.com with the password "right". */
    private fun signInApp(): String {
        // The form posts email and password to /login; the browser form-encodes the @, which is
        // why the handler matches the encoded name.
        val form = """<html><body><form method="post" action="/login">
            <label>Email <input name="email" type="email"></label>
            <label>Password <input name="password" type="password"></label>
            <button type="submit">Sign in</button></form></body></html>"""
        // Port 0 lets the system pick a free port; the backlog of 0 takes the default.
        val made = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        made.createContext("/") { exchange ->
            val signedIn = exchange.requestHeaders["Cookie"].orEmpty().any { "sid=ann" in it }
            // Either way the post ends in a 303 back to the root; only the right pair also sets
            // the cookie, so a wrong password lands on the form again.
            if (exchange.requestMethod == "POST" && exchange.requestURI.path == "/login") {
                val body = exchange.requestBody.readAllBytes().decodeToString()
                if ("password=right" in body && "ann%40example.com" in body) {
                    exchange.responseHeaders.add("Set-Cookie", "sid=ann; Path=/")
                }
                exchange.responseHeaders.add("Location", "/")
                // -1 tells HttpServer the response has no body.
                exchange.sendResponseHeaders(303, -1)
            } else if (exchange.requestURI.path == "/api/me") {
                // Answers only the signed-in session's cookie.
                exchange.sendResponseHeaders(if (signedIn) 200 else 401, -1)
            } else {
                // Every other path is 200: the Clients page when signed in, the form otherwise.
                val page = (if (signedIn) "<html><body><h1>Clients</h1></body></html>" else form).toByteArray()
                exchange.responseHeaders.add("Content-Type", "text/html")
                exchange.sendResponseHeaders(200, page.size.toLong())
                exchange.responseBody.write(page)
            }
            // Each exchange is closed so its connection is freed.
            exchange.close()
        }
        made.start()
        server = made
        // The returned origin carries the chosen port.
        return "http://127.0.0.1:${made.address.port}"
    }
}
