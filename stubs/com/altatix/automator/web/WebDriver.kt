// Replacement for the maker's com.altatix.automator.web.WebDriver: written from this project's callers.
package com.altatix.automator.web

import com.altatix.automator.auth.Credentials
import com.altatix.automator.scan.ScreenRequest
import com.microsoft.playwright.Browser
import com.microsoft.playwright.BrowserContext
import com.microsoft.playwright.BrowserType
import com.microsoft.playwright.Locator
import com.microsoft.playwright.Page
import com.microsoft.playwright.Playwright
import com.microsoft.playwright.PlaywrightException
import com.microsoft.playwright.Route
import com.microsoft.playwright.Tracing
import com.microsoft.playwright.options.AriaRole
import com.microsoft.playwright.options.LoadState
import com.microsoft.playwright.options.ScreenshotType
import com.microsoft.playwright.options.WaitForSelectorState
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * One tab of Debian's Chromium on the tested app, driven through Playwright. Every Playwright call
 * runs on the driver's own thread ([dispatcher]), since Playwright objects belong to the thread that
 * made them. Made by [open].
 */
class WebDriver private constructor(
    private val origin: String,
    private val folder: Path,
    private val readOnly: Boolean,
    private val trace: Boolean,
    private val executor: ExecutorService,
    private val dispatcher: ExecutorCoroutineDispatcher,
) : ExplorePage {
    private lateinit var playwright: Playwright
    private lateinit var browser: Browser
    private lateinit var context: BrowserContext
    private lateinit var page: Page

    /** Writes are let through while this is set (sign-in, [permitted]). */
    @Volatile private var writes = false
    private val requests = mutableListOf<ScreenRequest>()
    private val blocked = mutableListOf<ScreenRequest>()
    @Volatile private var loadStatus: Int? = null
    private var pictures = 0
    @Volatile private var closed = false

    companion object {
        /** Chromium from Debian; Playwright's own browser download is skipped. */
        val CHROMIUM: Path = Paths.get("/usr/bin/chromium")

        /** The launch arguments that work on this kind of machine. */
        val ARGS = listOf(
            "--no-sandbox", "--disable-gpu", "--disable-quic", "--no-first-run",
            "--disable-background-networking", "--disable-component-update", "--disable-sync",
        )

        /** Methods that change nothing, let through in read-only mode. */
        private val SAFE = setOf("GET", "HEAD", "OPTIONS")

        /** How long a step waits for its element or check, in milliseconds. */
        private const val STEP_MS = 5_000.0

        /** How long a page load may take, in milliseconds. */
        private const val LOAD_MS = 15_000.0

        /**
         * Opens Chromium at [origin] + [start], with screenshots kept in [folder]. A [session] file
         * that exists is loaded as the browser's storage state; when the app shows a sign-in form
         * (a password field), it is filled with [account] and submitted, and on success the storage
         * state is written to [session]. [readOnly] blocks (and reports in [traffic]) every request
         * that changes data; [trace] keeps a Playwright trace as `trace.zip` in [folder] on close.
         *
         * @throws SignInException when the sign-in form still shows, or there is no account for it.
         * @throws IllegalArgumentException when [origin] is no http(s) address.
         */
        suspend fun open(
            origin: String,
            start: String,
            folder: Path,
            session: Path?,
            account: Credentials?,
            readOnly: Boolean = false,
            trace: Boolean = false,
        ): WebDriver {
            val base = origin.trimEnd('/')
            val scheme = runCatching { URI(base).scheme }.getOrNull()
            require(scheme == "http" || scheme == "https") { "The app's address must start with http:// or https://, not \"$origin\"." }
            val executor = Executors.newSingleThreadExecutor { Thread(it, "web-driver").apply { isDaemon = true } }
            val driver = WebDriver(base, folder, readOnly, trace, executor, executor.asCoroutineDispatcher())
            try {
                withContext(driver.dispatcher) { driver.start(start, session, account) }
            } catch (failed: Throwable) {
                driver.close()
                throw failed
            }
            return driver
        }
    }

    private fun start(start: String, session: Path?, account: Credentials?) {
        Files.createDirectories(folder)
        playwright = Playwright.create(Playwright.CreateOptions().setEnv(mapOf("PLAYWRIGHT_SKIP_BROWSER_DOWNLOAD" to "1")))
        browser = playwright.chromium().launch(
            BrowserType.LaunchOptions().setExecutablePath(CHROMIUM).setHeadless(true).setArgs(ARGS),
        )
        val options = Browser.NewContextOptions()
        if (session != null && Files.exists(session)) options.setStorageStatePath(session)
        context = browser.newContext(options)
        if (trace) context.tracing().start(Tracing.StartOptions().setScreenshots(true).setSnapshots(true))
        if (readOnly) context.route("**/*") { route -> guard(route) }
        page = context.newPage()
        page.onRequestFinished { request ->
            if (request.resourceType() == "xhr" || request.resourceType() == "fetch") {
                val status = runCatching { request.response()?.status() }.getOrNull() ?: 0
                synchronized(requests) { requests += ScreenRequest(request.method(), pathOf(request.url()), status) }
            }
        }
        page.onResponse { response ->
            val request = response.request()
            if (request.isNavigationRequest && response.frame() == page.mainFrame()) loadStatus = response.status()
        }
        go(start)
        if (!signInShows()) return
        val who = account ?: throw SignInException(
            "The app asks to sign in at ${pathOf(page.url())}, and there is no account to sign in with.",
        )
        signIn(who)
        session?.let {
            it.toAbsolutePath().parent?.let { dir -> Files.createDirectories(dir) }
            context.storageState(BrowserContext.StorageStateOptions().setPath(it))
        }
        if (pathOf(page.url()).substringBefore('?') != start.substringBefore('?')) go(start)
    }

    /** Lets a request through, or blocks a write; aborted so, a blocked page load leaves the page as it was. */
    private fun guard(route: Route) {
        val request = route.request()
        if (writes || request.method() in SAFE) return route.resume()
        synchronized(blocked) { blocked += ScreenRequest(request.method(), pathOf(request.url()), 0) }
        route.abort("aborted")
    }

    private fun go(path: String) {
        val response = page.navigate(address(path), Page.NavigateOptions().setTimeout(LOAD_MS))
        response?.let { loadStatus = it.status() }
    }

    private fun signInShows(): Boolean = page.locator("input[type=password]:visible").count() > 0

    private fun signIn(account: Credentials) {
        val password = page.locator("input[type=password]:visible").first()
        val forms = page.locator("form:has(input[type=password])")
        val scope: Locator = if (forms.count() > 0) forms.first() else page.locator("body")
        val fields = "input:visible:not([type=password]):not([type=hidden]):not([type=submit])" +
            ":not([type=button]):not([type=checkbox]):not([type=radio])"
        writes = true
        try {
            scope.locator(fields).first().fill(account.email, Locator.FillOptions().setTimeout(STEP_MS))
            password.fill(account.password, Locator.FillOptions().setTimeout(STEP_MS))
            val submit = scope.locator("button[type=submit], input[type=submit], button:not([type])")
            if (submit.count() > 0) submit.first().click(Locator.ClickOptions().setTimeout(STEP_MS)) else password.press("Enter")
            settle()
        } finally {
            writes = false
        }
        if (signInShows()) {
            val said = runCatching { page.locator("[role=alert]:visible").first().innerText(Locator.InnerTextOptions().setTimeout(500.0)) }
                .getOrNull()?.trim()?.takeIf { it.isNotEmpty() }
            throw SignInException(
                "Signing in as ${account.email} did not work: the sign-in form still shows at ${pathOf(page.url())}" +
                    (said?.let { " (the app says: $it)" } ?: "") + ".",
            )
        }
    }

    /** Waits for the page to load and its requests to calm down, a few seconds at most. */
    private fun settle() {
        runCatching { page.waitForLoadState(LoadState.LOAD, Page.WaitForLoadStateOptions().setTimeout(LOAD_MS)) }
        runCatching { page.waitForLoadState(LoadState.NETWORKIDLE, Page.WaitForLoadStateOptions().setTimeout(3_000.0)) }
    }

    private fun address(path: String): String =
        if (path.startsWith("http://") || path.startsWith("https://")) path else origin + "/" + path.trimStart('/')

    /** The app's path and query of [url]; another site's address stays whole. */
    private fun pathOf(url: String): String =
        if (url.startsWith(origin)) url.removePrefix(origin).ifEmpty { "/" }.let { if (it.startsWith("/")) it else "/$it" } else url

    private fun locate(role: String?, name: String?, testId: String?): Locator {
        if (testId != null) return page.getByTestId(testId)
        val aria = runCatching { AriaRole.valueOf(role!!.trim().uppercase().replace(' ', '_')) }
            .getOrElse { throw IllegalArgumentException("\"$role\" is not an ARIA role.") }
        return page.getByRole(aria, Page.GetByRoleOptions().setName(name.orEmpty()).setExact(true))
    }

    private suspend fun <T> onThread(block: () -> T): T = withContext(dispatcher) { block() }

    override suspend fun look(): WebLook = onThread { seen() }

    override suspend fun snapshot(): WebLook = onThread { seen() }

    private fun seen(): WebLook {
        runCatching { page.waitForLoadState(LoadState.LOAD, Page.WaitForLoadStateOptions().setTimeout(LOAD_MS)) }
        return WebLook(page.url(), page.title(), page.locator("body").ariaSnapshot())
    }

    override suspend fun perform(step: WebStep): WebOutcome = onThread { timed { act(step) } }

    override suspend fun permitted(step: WebStep): WebOutcome = onThread {
        writes = true
        try {
            timed { act(step); settle() }
        } finally {
            writes = false
        }
    }

    private fun act(step: WebStep) {
        step.problem()?.let { throw StepFailed(it) }
        val target by lazy { locate(step.role, step.name, step.testId) }
        when (step.action) {
            "navigate" -> go(step.value!!)
            "click" -> target.click(Locator.ClickOptions().setTimeout(STEP_MS))
            "fill" -> target.fill(step.value!!, Locator.FillOptions().setTimeout(STEP_MS))
            "select" -> target.selectOption(step.value!!, Locator.SelectOptionOptions().setTimeout(STEP_MS))
            "press" -> {
                val key = step.key ?: step.value!!
                if (step.testId != null || step.role != null) target.press(key, Locator.PressOptions().setTimeout(STEP_MS))
                else page.keyboard().press(key)
            }
            "see" -> visible(target.first(), "No ${step.role ?: "element"} named exactly \"${step.name ?: step.testId}\" shows on the page.")
            "see text" -> visible(page.getByText(step.value!!).first(), "The text \"${step.value}\" does not show on the page.")
            "url" -> runCatching {
                page.waitForURL({ it.contains(step.value!!) }, Page.WaitForURLOptions().setTimeout(STEP_MS))
            }.onFailure { throw StepFailed("The address ${page.url()} does not contain \"${step.value}\".") }
        }
        if (step.action !in WebStep.CHECKS) runCatching { page.waitForLoadState(LoadState.LOAD, Page.WaitForLoadStateOptions().setTimeout(LOAD_MS)) }
    }

    private fun visible(locator: Locator, problem: String) {
        runCatching { locator.waitFor(Locator.WaitForOptions().setState(WaitForSelectorState.VISIBLE).setTimeout(STEP_MS)) }
            .onFailure { throw StepFailed(problem) }
    }

    /** A check or step that did not hold; the run can go on. */
    private class StepFailed(message: String) : Exception(message)

    /** Runs [block], timing it, and pictures the page after it. */
    private fun timed(block: () -> Unit): WebOutcome {
        val began = System.currentTimeMillis()
        val failure = runCatching(block).exceptionOrNull()
        val elapsed = System.currentTimeMillis() - began
        val gone = closed || page.isClosed || !browser.isConnected
        val broken = gone || (failure is PlaywrightException && failure.message.orEmpty().let { m ->
            "net::ERR_" in m || "has been closed" in m
        })
        val picture = if (gone) null else shot(folder.resolve("step-%03d.jpg".format(++pictures)))
        val problem = failure?.let { (it.message ?: it::class.simpleName.orEmpty()).lineSequence().first().trim() }
        val url = if (gone) "" else page.url()
        return WebOutcome(url, failure == null, broken, problem, elapsed, picture)
    }

    private fun shot(path: Path): Path? = runCatching {
        page.screenshot(Page.ScreenshotOptions().setPath(path).setType(ScreenshotType.JPEG).setQuality(70))
        path
    }.getOrNull()

    override suspend fun traffic(): Traffic = onThread {
        val sent = synchronized(requests) { requests.toList().also { requests.clear() } }
        val stopped = synchronized(blocked) { blocked.toList().also { blocked.clear() } }
        Traffic(sent, stopped, loadStatus)
    }

    override suspend fun explore(move: ExploreMove): WebOutcome = onThread {
        timed {
            val target by lazy { locate(move.role, move.name, null) }
            when (move.action) {
                "back" -> page.goBack()
                "forward" -> page.goForward()
                "reload" -> page.reload()
                "check" -> target.check(Locator.CheckOptions().setTimeout(STEP_MS))
                "uncheck" -> target.uncheck(Locator.UncheckOptions().setTimeout(STEP_MS))
                "hover" -> target.hover(Locator.HoverOptions().setTimeout(STEP_MS))
                "scroll" -> page.mouse().wheel(0.0, if (move.value == "up") -600.0 else 600.0)
                "viewport" -> {
                    val (w, h) = (move.value ?: "1280x800").split('x').map { it.trim().toInt() }
                    page.setViewportSize(w, h)
                }
                "upload" -> target.setInputFiles(Paths.get(move.value ?: throw StepFailed("upload needs a file in value.")))
                else -> throw StepFailed("${move.action} is not a move; use back, forward, reload, check, uncheck, hover, scroll, viewport or upload.")
            }
            runCatching { page.waitForLoadState(LoadState.LOAD, Page.WaitForLoadStateOptions().setTimeout(LOAD_MS)) }
        }
    }

    override suspend fun target(role: String, name: String): List<PageElement> = onThread {
        elementsOf(locate(role, name, null)).map { it.copy(role = role, name = name) }
    }

    override suspend fun elements(): List<PageElement> = onThread {
        elementsOf(page.locator("a[href], button, input:not([type=hidden]), select, textarea, [role], [data-testid]"))
    }

    private fun elementsOf(found: Locator): List<PageElement> {
        @Suppress("UNCHECKED_CAST")
        val rows = found.evaluateAll(DESCRIBE) as List<Map<String, Any?>>
        return rows.map { r ->
            PageElement(
                role = r["role"] as String?, name = (r["name"] as String?).orEmpty(), testId = r["testId"] as String?,
                tag = r["tag"] as String, disabled = r["disabled"] == true, submits = r["submits"] == true,
                href = r["href"] as String?, hasPopup = r["hasPopup"] as String?, expanded = r["expanded"] as String?,
                controls = r["controls"] as String?, around = r["around"] as String?,
            )
        }
    }

    override suspend fun picture(path: Path): Path? = onThread {
        runCatching { path.toAbsolutePath().parent?.let { Files.createDirectories(it) } }
        shot(path)
    }

    /** Closes the browser and the driver's thread; blocking, and safe to call twice. */
    override fun close() {
        if (closed) return
        closed = true
        val shut = Runnable {
            if (trace && ::context.isInitialized) runCatching { context.tracing().stop(Tracing.StopOptions().setPath(folder.resolve("trace.zip"))) }
            if (::playwright.isInitialized) runCatching { playwright.close() }
        }
        try {
            executor.submit(shut).get()
        } finally {
            dispatcher.close()
        }
    }
}

/** Reads, in the page, what the explorer needs to know of each element. */
private val DESCRIBE = """
els => els.map(el => {
  const tag = el.tagName.toLowerCase();
  const type = (el.getAttribute('type') || '').toLowerCase();
  const implicit = { a: 'link', button: 'button', select: 'combobox', textarea: 'textbox', h1: 'heading', h2: 'heading',
    h3: 'heading', h4: 'heading', h5: 'heading', h6: 'heading', nav: 'navigation', dialog: 'dialog' }[tag];
  const input = tag !== 'input' ? null : ({ checkbox: 'checkbox', radio: 'radio', submit: 'button', button: 'button',
    reset: 'button', search: 'searchbox', range: 'slider', number: 'spinbutton' }[type] || 'textbox');
  const role = el.getAttribute('role') || implicit || input || null;
  const labelled = (el.getAttribute('aria-labelledby') || '').split(/\s+/).map(id => document.getElementById(id))
    .filter(Boolean).map(e => e.innerText).join(' ');
  const label = el.id ? Array.from(document.querySelectorAll('label')).find(l => l.htmlFor === el.id) : el.closest('label');
  const name = (el.getAttribute('aria-label') || labelled || (label && label.innerText) ||
    (tag === 'input' ? (['submit', 'button', 'reset'].includes(type) ? el.value : el.getAttribute('placeholder')) : el.innerText) ||
    el.getAttribute('title') || '').replace(/\s+/g, ' ').trim();
  const box = el.closest('tr, [role=row], li, article, [class*=card], dialog, [role=dialog]');
  const around = box && box !== el ? box.innerText.replace(/\s+/g, ' ').trim().slice(0, 200) : null;
  const submits = (tag === 'button' && (type === 'submit' || type === '') && !!el.form) || (tag === 'input' && type === 'submit');
  return { role, name, testId: el.getAttribute('data-testid'), tag, disabled: !!el.disabled || el.getAttribute('aria-disabled') === 'true',
    submits, href: el.getAttribute('href'), hasPopup: el.getAttribute('aria-haspopup'), expanded: el.getAttribute('aria-expanded'),
    controls: el.getAttribute('aria-controls'), around };
})
""".trimIndent()
