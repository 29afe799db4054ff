/*
 * Builds the project side of the host: a folder-backed app source, JSON API descriptions, projects
 * and setup kept in the store, and a live browser to sign in with. The setup is handed callbacks:
 * `sessionFile` names a file for each project root and origin, `keep` writes the browser's sign-in
 * to that file, and the captured tokens come from the browser. Both folder readers make their
 * folder absolute and normalized, and they read only paths that stay under it after normalizing.
 * `LiveBrowser` does all of its Playwright work on one dedicated thread and launches Chromium on
 * first use.
 */
package com.altatix.testpilot.example

import com.altatix.automator.live.CapturedToken
import com.altatix.client.Json
import com.altatix.testpilot.AppStarter
import com.altatix.testpilot.TestPilotException
import com.altatix.testpilot.TestedApp
import com.altatix.testpilot.project.DefaultProjects
import com.altatix.testpilot.project.ProjectFolders
import com.altatix.testpilot.project.Projects
import com.altatix.testpilot.scenario.ApiDocs
import com.altatix.testpilot.scenario.ApiEndpoint
import com.altatix.testpilot.scenario.AppSource
import com.altatix.testpilot.setup.DefaultProjectSetup
import com.altatix.testpilot.store.TestPilotStore
import com.microsoft.playwright.Browser
import com.microsoft.playwright.BrowserContext
import com.microsoft.playwright.BrowserType
import com.microsoft.playwright.Page
import com.microsoft.playwright.Playwright
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.io.path.isRegularFile
import kotlin.io.path.readText

/**
 * The host's part for projects and their setup: the projects kept in [store] with their folders
 * under [data], and the setup of the app in the folder [app], with the host parameters the setup
 * needs (where a target's session file lives, how a sign-in is kept, the captured tokens).
 *
 * @param data the data folder: project folders and kept sign-ins go below it.
 * @param app the app's folder: its files are the source, its JSON documents the API descriptions.
 * @param store the store the projects and their setup live in.
 * @param browser the browser a person signs in with; its sign-in is what keeping keeps.
 */
class ProjectsHost(
    private val data: Path,
    app: Path,
    store: TestPilotStore,
    val browser: LiveBrowser = LiveBrowser(),
) : AutoCloseable {

    /** The app's files. */
    val source: AppSource = FolderSource(app)

    /** The projects, each rooted in a folder. */
    val projects: Projects = DefaultProjects(store, ProjectFolders(data))

    /** Targets, sign-ins, secrets and the API description of each project. */
    val setup = DefaultProjectSetup(
        store = store,
        projects = projects,
        source = source,
        sessionFile = ::sessionFile,
        keep = { root, origin -> browser.keep(origin, sessionFile(root, origin)) },
        apiDocs = FolderApiDocs(app),
        capturedTokens = { browser.captured() },
    )

    /** The session file of an origin for the projects rooted in [root]. */
    fun sessionFile(root: String, origin: String): Path {
        // Hashes the root and the origin, joined by a newline so that two different pairs do not
        // give the same input. It keeps the first 12 bytes as 24 hex characters, so the same root
        // and origin always map to the same file.
        val key = MessageDigest.getInstance("SHA-256").digest("$root\n$origin".toByteArray())
            .take(12).joinToString("") { "%02x".format(it) }
        // Session files all live in `sessions` under the data folder.
        return data.resolve("sessions").resolve("$key.json")
    }

    /** The app as TestPilot sees it: its projects, their access and contract come from here. */
    fun app(starter: AppStarter = AppStarter.NONE) = TestedApp(
        projects = { projects.get(it) },
        starter = starter,
        access = { project, origin -> setup.access(project, origin) },
        source = source,
        contract = { setup.contract(it) },
    )

    /**
     * Only the browser is closed here; the store was passed in and is not closed by this class.
     */
    override fun close() = browser.close()
}

/**
 * The app's folder as its source: files are read from it. It finds no endpoints of its own, so
 * the endpoints come from the API's contract.
 */
class FolderSource(folder: Path) : AppSource {

    /**
     * Made absolute and normalized so that the `startsWith` check in `read` compares paths of the
     * same form.
     */
    private val folder = folder.toAbsolutePath().normalize()

    override val root: String get() = folder.toString()

    /**
     * This always gives an empty list, so endpoints come only from the API contract.
     */
    override suspend fun endpoints(): List<ApiEndpoint> = emptyList()

    /** The text of a file inside the folder, or `null` when there is none. */
    override suspend fun read(file: String): String? = runInterruptible(Dispatchers.IO) {
        // `normalize` removes `..` segments, so a name like `../x` resolves outside the folder and
        // the check below rejects it.
        val path = folder.resolve(file).normalize()
        // This gives null for a path outside the folder, a missing file, or a directory.
        path.takeIf { it.startsWith(folder) && it.isRegularFile() }?.readText()
    }
}

/**
 * API descriptions written as JSON in the app's folder, or served by the app on this machine, read
 * with the project's [Json] mapper. The code's own description holds nothing beyond the endpoints
 * found in the code.
 */
class FolderApiDocs(folder: Path) : ApiDocs {

    private val folder = folder.toAbsolutePath().normalize()

    override suspend fun read(source: String): Map<String, Any> = runInterruptible(Dispatchers.IO) {
        // The code's own description gives an empty map without any I/O.
        if (source == ApiDocs.CODE) return@runInterruptible emptyMap()
        val text = if (source.startsWith("http://") || source.startsWith("https://")) {
            // A new HTTP client is made for each remote read.
            val answer = HttpClient.newHttpClient()
                .send(HttpRequest.newBuilder(URI(source)).GET().build(), HttpResponse.BodyHandlers.ofString())
            // Any status other than 200 fails with 422, including other 2xx statuses such as 204.
            if (answer.statusCode() != 200) throw TestPilotException(422, "$source answered ${answer.statusCode()}.")
            answer.body()
        } else {
            val path = folder.resolve(source).normalize()
            // A path that leaves the folder, or is not a regular file, fails with 422 in the same
            // way as a missing one.
            if (!path.startsWith(folder) || !path.isRegularFile()) throw TestPilotException(422, "There is no file $source.")
            path.readText()
        }
        // The text, fetched or read from a file, must parse as a JSON object into a map.
        Json.read<Map<String, Any>>(text)
    }

    /** The JSON files in the folder that are OpenAPI or Swagger documents. */
    override suspend fun files(): List<String> = runInterruptible(Dispatchers.IO) {
        // Every `.json` file outside `node_modules` is parsed. A file that fails to parse counts
        // as not a description, and it counts only when its top level has an `openapi` or
        // `swagger` key. The result is sorted relative paths with forward slashes.
        Files.walk(folder).use { paths ->
            paths.filter { it.isRegularFile() && it.toString().endsWith(".json") && "node_modules" !in it.toString() }
                .filter { file -> runCatching { Json.mapper.readTree(file.toFile()).let { it.has("openapi") || it.has("swagger") } }.getOrDefault(false) }
                .map { folder.relativize(it).toString().replace('\\', '/') }
                .sorted().toList()
        }
    }
}

/**
 * The browser a person signs in with, kept by the host: one Chromium context for each origin,
 * all on one thread of their own. The sign-in made at an origin is kept as a session file, and
 * the tokens its pages send in an `Authorization` header are captured.
 */
class LiveBrowser(private val headless: Boolean = true) : AutoCloseable {

    /**
     * A daemon thread, so an unclosed browser does not keep the JVM alive; every Playwright call
     * is routed onto this one thread.
     */
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "testpilot-live-browser").apply { isDaemon = true } }
    private val thread = worker.asCoroutineDispatcher()
    /**
     * `playwright` and `browser` stay null until `started` first runs.
     */
    private var playwright: Playwright? = null
    private var browser: Browser? = null
    /**
     * A plain map, because it is read and written only on the worker thread.
     */
    private val contexts = HashMap<String, BrowserContext>()
    /**
     * Copy-on-write, because request handlers add tokens while `captured` may read them from other
     * threads.
     */
    private val tokens = CopyOnWriteArrayList<CapturedToken>()

    /** Runs [block] on the page open at [origin], opening one there first when there is none. */
    suspend fun <T> at(origin: String, block: (Page) -> T): T = withContext(thread) {
        // The first call for an origin launches the browser if needed, opens a new context and
        // attaches the token watcher to it.
        val context = contexts.getOrPut(origin) { started().newContext().also(::watch) }
        // Only a newly opened page is navigated to the origin; an existing page is used wherever
        // it currently is.
        block(context.pages().firstOrNull() ?: context.newPage().also { it.navigate(origin) })
    }

    /** Writes the sign-in made at [origin] to [file]; nothing when no page was opened there. */
    suspend fun keep(origin: String, file: Path) = withContext(thread) {
        // With no context for the origin, nothing is written and no folder is made.
        contexts[origin]?.let {
            Files.createDirectories(file.parent)
            it.storageState(BrowserContext.StorageStateOptions().setPath(file))
        }
        // Gives `Unit` so that `withContext` has a plain result rather than a nullable one.
        Unit
    }

    /** The tokens the pages have sent, the latest first. */
    fun captured(): List<CapturedToken> = tokens.reversed()

    /**
     * Playwright gives header names in lower case, so `authorization` matches any casing sent. The
     * origin is rebuilt from scheme and authority, so a port stays in it and the path is dropped.
     */
    private fun watch(context: BrowserContext) = context.onRequest { request ->
        request.headers()["authorization"]?.let {
            val url = URI(request.url())
            tokens += CapturedToken("${url.scheme}://${url.authority}", "Authorization", it)
        }
    }

    private fun started(): Browser = browser ?: run {
        // Browser download is skipped, so this relies on the Chromium binary at
        // `/usr/bin/chromium`.
        val made = Playwright.create(Playwright.CreateOptions().setEnv(mapOf("PLAYWRIGHT_SKIP_BROWSER_DOWNLOAD" to "1")))
        playwright = made
        made.chromium().launch(
            BrowserType.LaunchOptions().setExecutablePath(Paths.get("/usr/bin/chromium")).setHeadless(headless)
                .setArgs(listOf("--no-sandbox", "--disable-gpu", "--no-first-run")),
        ).also { browser = it }
    }

    override fun close() {
        // Contexts, the browser and Playwright are closed on their own thread, in that order. When
        // nothing was ever opened, the null `browser` and `playwright` are skipped.
        runBlocking(thread) {
            contexts.values.forEach { it.close() }
            browser?.close()
            playwright?.close()
        }
        // The worker is shut down only after the blocking close above has finished.
        worker.shutdown()
    }
}
