/*
 * Builds a project's test setup view from stored targets, stored secrets and sign-in files on
 * disk, and validates and stores changes to it. Each public method resolves the project through
 * `projects`, reads targets and secrets via `targets`, and most finish by calling `setup` again so
 * callers get the stored state. Sign-in methods pick one target through `chosen`, then keep,
 * forget, check or capture its access. API descriptions are read through `apiDocs` and cached in
 * `documents` and `read`, with entries fresh for `READ_FOR_MS` by `clock`. Store and file work
 * goes through `io` on the IO dispatcher.
 */
package com.altatix.testpilot.setup

import com.altatix.automator.auth.Credentials
import com.altatix.automator.live.CapturedToken
import com.altatix.automator.site.Origins
import com.altatix.automator.web.SignInException
import com.altatix.automator.web.WebDriver
import com.altatix.client.request.TestSetupRequest
import com.altatix.client.request.TestTargetRequest
import com.altatix.client.response.TestApiAuth
import com.altatix.client.response.TestApiDocsCheckResponse
import com.altatix.client.response.TestApiDocsOption
import com.altatix.client.response.TestApiDocsResponse
import com.altatix.client.response.TestApiDocumentResponse
import com.altatix.client.response.TestProjectResponse
import com.altatix.client.response.TestSetupResponse
import com.altatix.client.response.TestSignInCheckResponse
import com.altatix.client.response.TestTarget
import com.altatix.testpilot.ApiAccess
import com.altatix.testpilot.ApiSignIn
import com.altatix.testpilot.TestAccess
import com.altatix.testpilot.TestPilotException
import com.altatix.testpilot.project.ProjectSource
import com.altatix.testpilot.project.Projects
import com.altatix.testpilot.project.within
import com.altatix.testpilot.scenario.ApiContract
import com.altatix.testpilot.scenario.ApiDocs
import com.altatix.testpilot.scenario.ApiDocument
import com.altatix.testpilot.scenario.ApiEndpoint
import com.altatix.testpilot.scenario.AppSource
import com.altatix.testpilot.scenario.OpenApiOperations
import com.altatix.testpilot.store.TestPilotStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * Reads and saves a project's test setup: its targets, their kept sign-ins and
 * secrets, and the description of its API.
 */
@Suppress("LongParameterList")
class DefaultProjectSetup(
    private val store: TestPilotStore,
    private val projects: Projects,
    /** Suggests app addresses and declares the endpoints found in the code. */
    private val source: AppSource? = null,
    /** The sign-in file for a project root and an origin. */
    private val sessionFile: (root: String, origin: String) -> Path,
    /** Keeps the sign-in made in the browser at an origin. */
    private val keep: suspend (root: String, origin: String) -> Unit = { _, _ -> },
    /** Forgets the sign-in kept for an origin. */
    private val forget: suspend (root: String, origin: String) -> Unit = { root, origin ->
        Files.deleteIfExists(sessionFile(root, origin))
    },
    /** Opens the app signed in the way the target's access says. */
    private val signIn: suspend (TestAccess) -> Unit = Companion::openSignedIn,
    /** Lists, finds and reads API descriptions. */
    private val apiDocs: ApiDocs = ApiDocs.NONE,
    /** The current time in milliseconds; read entries stay fresh for [READ_FOR_MS]. */
    private val clock: () -> Long = { System.currentTimeMillis() },
    /** Signs in to an API with a kept account. */
    private val apiSignIn: ApiSignIn = ApiSignIn(),
    /** The credentials the connected browser has sent. */
    private val capturedTokens: suspend () -> List<CapturedToken> = { emptyList() },
) : ProjectSetup {

    // Cache of built API documents keyed by project, target id (empty when no target) and
    // description source, holding the time read and the response. Entries are only replaced, never
    // removed, and `save` does not clear this map, so a changed setup shows here only once an
    // entry ages past `READ_FOR_MS` or the key changes.
    private val documents = ConcurrentHashMap<Triple<String, String, String>, Pair<Long, TestApiDocumentResponse>>()

    // Cache of read contracts per project id: the source it was read from, when, and the contract,
    // which may be null. A hit needs the same source and an age under `READ_FOR_MS`; `save`
    // removes the project's entry so the next read starts over.
    private val read = ConcurrentHashMap<String, Triple<String, Long, ApiContract?>>()

    // Marks each stored target with `hasSecret` and `signedIn`, then adds the suggested addresses.
    // The stored setup is read here and again inside `targets`.
    override suspend fun setup(project: String): TestSetupResponse {
        val owner = projects.get(project)
        val (kept, secrets) = targets(owner)
        val saved = io { store.setup(project) } ?: TestSetupResponse(project)
        // A failing source gives no suggestions rather than failing the call, and any address that
        // is not on the loopback interface is dropped.
        val suggested = runCatching { source?.origins() ?: emptyList() }.getOrDefault(emptyList())
            .filter { runCatching { Origins.requireLoopback(it) }.isSuccess }
        // `hasSecret` holds only for a sign-in kind in `SECRETS` with a secret stored under the
        // target's id. `signedIn` holds only for web targets whose session file exists.
        val shown = kept.map {
            it.copy(
                hasSecret = it.signIn in SetupTargets.SECRETS && secrets.containsKey(it.id),
                signedIn = it.kind == "web" && Files.exists(sessionFile(owner.root, it.origin)),
            )
        }
        // Kept origins come first, then suggestions, without duplicates: kept [a] and suggested
        // [a, b] give [a, b].
        return SetupTargets.summary(saved, shown).copy(suggested = (shown.map { it.origin } + suggested).distinct())
    }

    // Validates the whole request first. Any problem fails with 422 and writes nothing. Otherwise
    // it stores the summary and secrets, drops the cached contract and returns a fresh `setup`.
    override suspend fun save(project: String, request: TestSetupRequest): TestSetupResponse {
        val owner = projects.get(project)
        val saved = io { store.setup(project) } ?: TestSetupResponse(project)
        val (kept, secrets) = targets(owner)
        val requested = SetupTargets.requested(request, kept)
        // The project-level description only counts for a save without targets.
        val projectDocs = request.apiDocs.takeIf { request.targets == null }
        val apis = requested.filter { it.kind == "api" }
        // The project-level description is checked only when no API target is requested. With
        // targets, `projectDocs` is null, which `docs` turns into "code", so that check never
        // fails.
        val problems = SetupTargets.problems(requested, ::docsProblem) +
            listOfNotNull(docsProblem(projectDocs).takeIf { apis.isEmpty() })
        if (problems.isNotEmpty()) throw TestPilotException(422, problems.joinToString(" "))
        // Each target's description is normalised through `docs`, so a blank one becomes "code".
        val (targets, keptSecrets) = SetupTargets.kept(requested, secrets, ::docs)
        io {
            // The request's context replaces the saved one on a save without targets, or when it
            // is not empty. Entries are trimmed and blanks and duplicates dropped: [" a ", "a",
            // ""] gives ["a"].
            val context = (request.context.takeIf { request.targets == null || it.isNotEmpty() }
                ?: saved.context)
                .map { it.trim() }.filter { it.isNotEmpty() }.distinct()
            // A save with targets resets the project-level description to the code.
            val refs = docs(projectDocs ?: saved.apiDocs.takeIf { request.targets == null })
            store.putSetup(SetupTargets.summary(TestSetupResponse(project, context = context, apiDocs = refs), targets))
            store.putSecrets(project, keptSecrets)
            // Without this, `contract` could serve a description read before the save for up to
            // `READ_FOR_MS`.
            read.remove(project)
        }
        return setup(project)
    }

    // ---- Targets ----------------------------------------------------------

    /** Stored targets with their kept secrets; none when nothing was saved. */
    private suspend fun targets(project: TestProjectResponse): Pair<List<TestTarget>, Map<String, String>> {
        // With nothing stored, the secrets are not read at all.
        val stored = io { store.setup(project.id) } ?: return emptyList<TestTarget>() to emptyMap()
        return SetupTargets.of(stored, null, io { store.secrets(project.id) })
    }

    /** The target a request names, or else the one opening the project reaches. */
    private suspend fun chosen(project: String, target: String?):
        Triple<TestProjectResponse, TestTarget?, Map<String, String>> {
        val owner = projects.get(project)
        val (kept, secrets) = targets(owner)
        // An id that matches no stored target falls back to the reached target, so an unknown id
        // does not fail here.
        val named = target?.let { wanted -> kept.firstOrNull { it.id == wanted } }
        return Triple(owner, named ?: SetupTargets.reached(kept, null), secrets)
    }

    // Only a web target can keep a browser sign-in. Success is judged by the session file being
    // present after `keep` runs.
    override suspend fun keepSignIn(project: String, target: String?): TestSetupResponse {
        val (owner, reached, _) = chosen(project, target)
        val origin = reached?.takeIf { it.kind == "web" }?.origin
            ?: throw TestPilotException(409, "Save the app's address first, then sign in.")
        keep(owner.root, origin)
        // With the default `keep`, which does nothing, this succeeds only if a session file
        // already existed.
        if (!io { Files.exists(sessionFile(owner.root, origin)) }) {
            throw TestPilotException(
                409,
                "Nothing was signed in yet: sign in in the browser above, then keep it.",
            )
        }
        return setup(project)
    }

    // Stores the browser's captured credential as the chosen API target's token by saving the
    // whole current target list again. Any other target kind, or no captured token, fails with
    // 409.
    override suspend fun captureToken(project: String, target: String?): TestSetupResponse {
        val (_, reached, _) = chosen(project, target)
        val api = reached?.takeIf { it.kind == "api" }
            ?: throw TestPilotException(409, "Choose the API the token is for.")
        val captured = capturedTokens()
        // Preference order: a token sent to the API's own origin, then any token from a loopback
        // origin, then the first captured one.
        val pick = captured.firstOrNull { it.origin == api.origin }
            ?: captured.firstOrNull { runCatching { Origins.requireLoopback(it.origin) }.isSuccess }
            ?: captured.firstOrNull()
            ?: throw TestPilotException(
                409,
                "The app has not sent a token yet: sign in in the browser, then use the app until it calls its API.",
            )
        // The request is rebuilt from the setup as it reads now, so a secret is sent only for the
        // API target and every other target goes with `secret = null`.
        val current = setup(project)
        val targets = current.targets.map { stored ->
            if (stored.id != api.id) {
                TestTargetRequest(
                    id = stored.id,
                    kind = stored.kind,
                    name = stored.name,
                    origin = stored.origin,
                    runner = stored.runner,
                    signIn = stored.signIn,
                    username = stored.username,
                    secret = null,
                    apiAuth = stored.apiAuth,
                    apiDocs = stored.apiDocs,
                )
            } else {
                // The API target switches to "browser-token", drops its username, and takes the
                // header and origin the token was captured with, keeping its other API auth
                // settings.
                TestTargetRequest(
                    id = stored.id,
                    kind = stored.kind,
                    name = stored.name,
                    origin = stored.origin,
                    runner = stored.runner,
                    signIn = "browser-token",
                    username = null,
                    secret = pick.value,
                    apiAuth = (stored.apiAuth ?: TestApiAuth())
                        .copy(header = pick.header, origin = pick.origin),
                    apiDocs = stored.apiDocs,
                )
            }
        }
        // Goes through `save`, so the rebuilt targets pass the same validation, and cached
        // contracts are dropped.
        return save(project, TestSetupRequest(targets = targets))
    }

    // Gives the session path only when the file exists; with no access, or a missing file, the
    // result is null.
    override suspend fun session(project: String): Path? = access(project)?.session?.takeIf { io { Files.exists(it) } }

    // Resolves the target that `origin` reaches and builds its access. When that target's sign-in
    // kind gives no access, an API target falls back to the first web target's access, and any
    // other kind gives null.
    override suspend fun access(project: String, origin: String?): TestAccess? {
        val owner = projects.get(project)
        val (kept, secrets) = targets(owner)
        val reached = SetupTargets.reached(kept, origin) ?: return null
        val direct = accessOf(owner.root, reached, secrets)
        if (direct != null) return direct
        // An API without its own sign-in opens on the first web target's access.
        if (reached.kind != "api") return null
        val browser = kept.firstOrNull { it.kind == "web" } ?: return null
        return accessOf(owner.root, browser, secrets)
    }

    // Maps the target's sign-in kind onto the access it runs with. Every kind carries the session
    // file path, whether or not the file exists. An account exists only when both a username and a
    // stored secret do. Token kinds send the stored secret as the token, and an unknown kind gives
    // null.
    private fun accessOf(root: String, target: TestTarget, secrets: Map<String, String>): TestAccess? {
        val session = sessionFile(root, target.origin)
        val secret = secrets[target.id]
        val account = target.username?.let { name -> secret?.let { Credentials(name, it) } }
        return when (target.signIn) {
            "session" -> TestAccess(origin = target.origin, session = session)
            "account" -> TestAccess(origin = target.origin, session = session, account = account)
            "token", "browser-token" -> TestAccess(
                origin = target.origin,
                session = session,
                api = ApiAccess(target.apiAuth ?: TestApiAuth(), token = secret),
            )
            "api-login" -> TestAccess(
                origin = target.origin,
                session = session,
                api = ApiAccess(target.apiAuth ?: TestApiAuth(), login = account),
            )
            else -> null
        }
    }

    // Works for any target kind, not only web. The default `forget` deletes the session file and
    // does not fail when none exists.
    override suspend fun forgetSignIn(project: String, target: String?): TestSetupResponse {
        val (owner, reached, _) = chosen(project, target)
        val origin = reached?.origin
            ?: throw TestPilotException(409, "Save the app's address first.")
        forget(owner.root, origin)
        return setup(project)
    }

    // API access is checked through `checkApi` without opening a browser; any other access is
    // tried by opening the app with `signIn`. The result carries a fresh `setup` either way.
    override suspend fun checkSignIn(project: String, target: String?): TestSignInCheckResponse {
        val (owner, reached, secrets) = chosen(project, target)
        val access = reached?.let { accessOf(owner.root, it, secrets) }
            ?: throw TestPilotException(
                409,
                "Set up does not sign in: choose a test account, a token, or sign in yourself first.",
            )
        access.api?.let {
            val (ok, message) = checkApi(access.origin, it)
            return TestSignInCheckResponse(ok, message, setup(project))
        }
        // Other failures are reported by the first line of their message.
        val problem = try {
            signIn(access)
            null
        } catch (e: SignInException) {
            e.message ?: ""
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            "Could not open the app at ${access.origin}: ${e.message?.lineSequence()?.firstOrNull() ?: e::class.simpleName}"
        }
        // On success, the message names the account when one is used, and otherwise speaks of the
        // kept sign-in.
        val message = problem
            ?: access.account?.let { "Signed in as ${it.email}; runs start from this sign-in." }
            ?: "The kept sign-in still works; runs start from it."
        return TestSignInCheckResponse(problem == null, message, setup(project))
    }

    /** Checks an API's kept access: a login is tried once, a kept token is taken as it is. */
    private suspend fun checkApi(origin: String, api: ApiAccess): Pair<Boolean, String> {
        // A kept token is not sent anywhere during the check, so a wrong token passes here and
        // shows up only during a run.
        if (api.token != null) {
            return true to "Runs send the token in ${api.auth.header}. An API that turns it away (401) stops the run, saying so."
        }
        return try {
            // Only a `SignInException` turns into a failed check; other errors propagate to the
            // caller.
            apiSignIn.login(origin, api)
            true to "Signed in as ${api.login?.email} through POST ${api.auth.loginPath}; runs send its token in ${api.auth.header}, and sign in again when it is turned away."
        } catch (e: SignInException) {
            false to (e.message ?: "")
        }
    }

    // ---- Reference -------------------------------------------------------

    override suspend fun contract(project: String): ApiContract? {
        val owner = projects.get(project)
        return contract(owner, setup(project).apiDocs)
    }

    // The id given may name any target kind; without it, the first API target is used. With no
    // target at all, the project's description and `setup.api` origin are used.
    override suspend fun apiDocument(project: String, target: String?): TestApiDocumentResponse {
        val owner = projects.get(project)
        val setup = setup(project)
        val api = target?.let { wanted -> setup.targets.firstOrNull { it.id == wanted } }
            ?: setup.targets.firstOrNull { it.kind == "api" }
        // A target's own description comes first, then the project's.
        val source = api?.apiDocs ?: setup.apiDocs
        val key = Triple(project, api?.id.orEmpty(), source)
        // A response read at t=0 is returned unchanged until t=59_999; from t=60_000 it is built
        // again.
        documents[key]?.takeIf { clock() - it.first < READ_FOR_MS }?.let { return it.second }
        // A failed read does not fail the request: the document is built from the declared
        // endpoints alone, and the first line of the error is returned as `problem`.
        val (base, problem) = try {
            apiDocs.read(source) to null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null to (e.message?.lineSequence()?.firstOrNull() ?: "It could not be read.")
        }
        // The endpoints declared in the code are merged into the document.
        val declared = declared(owner)
        // A description drawn from the code gets a title and a version line, and only when
        // something was actually read.
        val draft = if (source == "code") {
            base?.plus("info" to mapOf("title" to (api?.name ?: "API"), "version" to "from the code"))
        } else {
            base
        }
        val origin = api?.origin ?: setup.api
        val built = ApiDocument.merged(draft, declared, api?.name ?: "API")
        // With a known origin, the document lists that address as its server, labelled with the
        // target's name.
        val document = origin?.let { built + ("servers" to listOf(mapOf("url" to it, "description" to (api?.name ?: "API")))) }
            ?: built
        // The response is cached even when the read failed, so the same problem is returned until
        // the entry ages out.
        return TestApiDocumentResponse(source, api?.id, origin, document, problem)
            .also { documents[key] = clock() to it }
    }

    /** The endpoints the app's code declares; empty when there is no source or it cannot be read. */
    private suspend fun declared(project: TestProjectResponse): List<ApiEndpoint> {
        // Any failure to scan the code yields no endpoints rather than an error.
        return runCatching { source?.within(project.path)?.endpoints() ?: emptyList() }.getOrDefault(emptyList())
    }

    /**
     * The contract the chosen description gives, kept for [READ_FOR_MS]. A description
     * other than the code that cannot be read fails the request.
     */
    private suspend fun contract(project: TestProjectResponse, source: String): ApiContract? {
        // Served from the cache only for the same source within `READ_FOR_MS`; a null contract is
        // served from there too.
        read[project.id]
            ?.takeIf { it.first == source && clock() - it.second < READ_FOR_MS }
            ?.let { return it.third }
        val contract = try {
            val drafted = OpenApiOperations.contract(source, apiDocs.read(source))
            // From the code, only the endpoints inside the project's folder count.
            val narrowed = if (source == "code") {
                // Endpoints with no file are kept; the others must lie inside the project's path.
                drafted.copy(endpoints = drafted.endpoints.filter { it.file.isBlank() || ProjectSource.inside(project.path, it.file) })
            } else {
                drafted
            }
            // A contract with no endpoints counts as no contract.
            narrowed.takeIf { it.endpoints.isNotEmpty() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A description drawn from the code that fails to read becomes null and is cached as
            // such; any other source fails with 422.
            if (source != "code") {
                throw TestPilotException(
                    422,
                    "The API's description ($source) could not be read: ${e.message?.lineSequence()?.firstOrNull()}. Fix it, or choose another in Set up.",
                )
            }
            null
        }
        read[project.id] = Triple(source, clock(), contract)
        return contract
    }

    // ---- Reference choice -------------------------------------------------

    /** The saved selection, or the code, when none has been saved yet. */
    internal fun docs(value: String?) = value?.trim()?.takeIf { it.isNotEmpty() } ?: "code"

    /** A path must stay inside the folder; an address must be on this machine. */
    internal fun docsProblem(value: String?): String? {
        // Returns null when the value is acceptable, and otherwise the reason. A relative path is
        // accepted unless a segment, split on either slash, is "..". So "docs/../x.yaml" and
        // "/x.yaml" are rejected and "docs/x.yaml" passes. An http or https address must be on the
        // loopback interface.
        val docs = docs(value)
        if (docs == "code") return null
        if (!docs.startsWith("http://") && !docs.startsWith("https://")) {
            if (!docs.startsWith("/") && ".." !in docs.split('/', '\\')) return null
            return "The API's description is a path in the folder, such as docs/openapi.yaml, or an address on this machine."
        }
        return runCatching {
            val uri = URI(docs)
            // Scheme and authority are rebuilt, so the port is checked along with the host. A
            // malformed address also yields its error message as the problem.
            Origins.requireLoopback(uri.scheme + "://" + uri.authority)
        }.exceptionOrNull()?.message
    }

    companion object {
        /** How many endpoints a check lists as a sample. */
        const val SAMPLE = 8

        /** How long a read description and its document stay fresh, in milliseconds. */
        const val READ_FOR_MS = 60_000L

        /** Opens the app signed in as [access] says, in a throwaway folder, and closes it again. */
        suspend fun openSignedIn(access: TestAccess) {
            // The browser gets its own temporary folder so the check leaves no profile behind.
            val dir = runInterruptible(Dispatchers.IO) { Files.createTempDirectory("testpilot-sign-in") }
            try {
                // The app is only opened and closed. Any error from opening reaches `checkSignIn`,
                // which reports it.
                val driver = WebDriver.open(access.origin, "/", dir, access.session, account = access.account)
                driver.close()
            } finally {
                // Runs even when opening fails, so the temporary folder is removed either way.
                runInterruptible(Dispatchers.IO) { dir.toFile().deleteRecursively() }
            }
        }
    }

    // Lists the description choices: "code" first, then description files inside the project's
    // folder, then descriptions served by the typed, API and web addresses. A failing file listing
    // or address contributes nothing.
    override suspend fun apiDocs(project: String, origin: String?): TestApiDocsResponse {
        val owner = projects.get(project)
        val selection = setup(project)
        val files = runCatching { apiDocs.files() }.getOrDefault(emptyList()).filter { ProjectSource.inside(owner.path, it) }
        // Trailing slashes are removed, and a typed address off the loopback interface is ignored.
        val typed = origin?.trim()?.trimEnd('/')?.takeIf { runCatching { Origins.requireLoopback(it) }.isSuccess }
        // Ask each distinct address for the descriptions it serves.
        val served = listOfNotNull(typed, selection.api, selection.web).distinct()
            .flatMap { runCatching { apiDocs.served(it) }.getOrElse { emptyList() } }
            .distinct()
        val options = listOf(
            TestApiDocsOption("code", "code", "Generate from the code"),
        ) + files.map {
            TestApiDocsOption(it, "file", it)
        } + served.map {
            TestApiDocsOption(it, "url", it)
        }
        return TestApiDocsResponse(options)
    }

    // Reports what a description would give without saving it. An unacceptable value is answered
    // with its problem before anything is read.
    override suspend fun checkApiDocs(project: String, source: String): TestApiDocsCheckResponse {
        val owner = projects.get(project)
        val docs = docs(source)
        docsProblem(docs)?.let { return TestApiDocsCheckResponse(docs, problem = it) }
        if (docs == "code") {
            // The contract from the code, together with the endpoints it declares.
            val contract = contract(owner, docs)
            val endpoints = declared(owner)
            // Without a contract, the declared endpoints alone are counted and sampled.
            val found = contract?.with(endpoints) ?: endpoints
            if (found.isEmpty()) {
                return TestApiDocsCheckResponse(
                    docs,
                    problem = "No endpoint was found in the code. Give the API's document instead, or describe each test's requests yourself.",
                )
            }
            val title = contract?.let { "Read from the code (${it.operations.size} described)" }
                ?: "Endpoints found in the code"
            return TestApiDocsCheckResponse(
                docs,
                title,
                found.size,
                found.take(SAMPLE).map { "${it.method.uppercase()} ${it.path}" },
            )
        }
        return try {
            // Reads the description fresh, bypassing the `read` cache, so a check reflects edits
            // at once.
            val contract = OpenApiOperations.contract(docs, apiDocs.read(docs))
            if (contract.endpoints.isEmpty()) {
                TestApiDocsCheckResponse(docs, contract.title, problem = "It describes no operations.")
            } else {
                TestApiDocsCheckResponse(
                    reference = docs,
                    title = contract.title,
                    documented = contract.endpoints.size,
                    sample = contract.endpoints.take(SAMPLE).map { "${it.method} ${it.path}" },
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: TestPilotException) {
            // Errors raised as `TestPilotException` keep their whole message; others are cut to
            // their first line.
            TestApiDocsCheckResponse(docs, problem = e.message)
        } catch (e: Exception) {
            TestApiDocsCheckResponse(docs, problem = e.message?.lineSequence()?.firstOrNull() ?: "It could not be read.")
        }
    }

    /** Runs blocking store and file work on the IO dispatcher, interruptibly. */
    private suspend fun <T> io(block: () -> T): T = runInterruptible(Dispatchers.IO, block)
}
