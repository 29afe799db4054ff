package com.altatix.testpilot.setup

import com.altatix.automator.site.Origins
import com.altatix.client.request.TestSetupRequest
import com.altatix.client.request.TestTargetRequest
import com.altatix.client.response.TestApiAuth
import com.altatix.client.response.TestSetupResponse
import com.altatix.client.response.TestTarget
import java.net.URI

/**
 * Turns what the repo setup step found into the list of targets a config keeps, and sums a
 * target list back into the single-UI fields of a setup reply.
 */
object SetupTargets {

    const val NONE = "none"
    const val ACCOUNT = "account"
    const val SESSION = "session"
    const val TOKEN = "token"
    const val API_LOGIN = "api-login"
    const val BROWSER_TOKEN = "browser-token"

    /** The ways a web target and an api target can sign in. */
    val WEB_SIGN_INS = listOf(NONE, ACCOUNT, SESSION)
    val API_SIGN_INS = listOf(NONE, TOKEN, API_LOGIN, BROWSER_TOKEN)

    /** The ways to sign in that keep a password or token. */
    val SECRETS = setOf(ACCOUNT, TOKEN, API_LOGIN, BROWSER_TOKEN)

    /** The ways to sign in whose api auth lines are kept. */
    val TOKENS = setOf(TOKEN, API_LOGIN, BROWSER_TOKEN)

    /**
     * The reply's own targets when it carries them, or a web and an api target derived from
     * the single-UI fields, with the gathered password kept for the first target that holds
     * a secret.
     */
    fun of(
        setup: TestSetupResponse,
        password: String?,
        secrets: Map<String, String>,
    ): Pair<List<TestTarget>, Map<String, String>> {
        // A reply that already carries targets passes the incoming secrets through untouched; the
        // derived path below drops them and keeps only the gathered password.
        if (setup.targets.isNotEmpty()) return setup.targets to secrets
        val web = setup.web?.let { origin ->
            TestTarget(
                id = "web-1",
                kind = "web",
                name = nameOf(origin),
                origin = origin,
                runner = setup.runner,
                signIn = setup.signIn.takeIf { it in WEB_SIGN_INS } ?: NONE,
                username = setup.username.takeIf { setup.signIn == ACCOUNT },
            )
        }
        val api = setup.api?.let { origin ->
            TestTarget(
                id = "api-1",
                kind = "api",
                name = nameOf(origin),
                origin = origin,
                // No UI to drive, so the runner belongs to the API target.
                runner = if (setup.web == null) setup.runner else null,
                signIn = setup.signIn.takeIf { it in API_SIGN_INS } ?: NONE,
                username = setup.username.takeIf { setup.signIn == API_LOGIN },
                apiAuth = setup.apiAuth,
                apiDocs = setup.apiDocs,
            )
        }
        // Neither origin set gives an empty list and an empty secret map.
        val kept = listOfNotNull(web, api)
        // The gathered secret belongs to whichever kept target was meant to use it.
        val secretsOut = kept.firstOrNull { it.signIn in SECRETS }?.id
            ?.let { owner -> password?.let { mapOf(owner to it) } }.orEmpty()
        return kept to secretsOut
    }

    /**
     * Targets from a setup request. A request that names `targets` is exactly that list.
     * Otherwise the single-UI fields fill the repo's first web target and first API target,
     * and the repo's other targets are kept as they are.
     */
    fun requested(request: TestSetupRequest, kept: List<TestTarget>): List<TestTargetRequest> {
        // A non-null list, even an empty one, replaces the repo's targets entirely.
        request.targets?.let { return it }
        fun TestTarget.asked() = TestTargetRequest(
            id = id, kind = kind, name = name, origin = origin,
            runner = runner, signIn = signIn, username = username,
            secret = null, apiAuth = apiAuth, apiDocs = apiDocs,
        )
        val firstWeb = kept.firstOrNull { it.kind == "web" }
        val firstApi = kept.firstOrNull { it.kind == "api" }
        val asked = buildList {
            // A blank or missing UI adds nothing, yet the repo's first web target is still left
            // out of the return below, so it is dropped.
            request.web?.trim()?.takeIf { it.isNotEmpty() }?.let { web ->
                add(
                    TestTargetRequest(
                        id = firstWeb?.id,
                        kind = "web",
                        name = firstWeb?.name,
                        origin = web,
                        runner = request.runner,
                        signIn = request.signIn.takeIf { it in WEB_SIGN_INS } ?: NONE,
                        username = request.username.takeIf { request.signIn == ACCOUNT },
                        secret = request.password.takeIf { request.signIn == ACCOUNT },
                    ),
                )
            }
            request.api?.trim()?.takeIf { it.isNotEmpty() }?.let { api ->
                // A way to sign in named for the API wins; otherwise the repo API keeps its own
                // when the request also names a UI.
                val asIs = request.signIn.takeIf { it in API_SIGN_INS && it != NONE }
                // The repo API's own way to sign in is kept only when the request names a UI;
                // otherwise an unnamed or none way gives none.
                val apiSignIn = asIs ?: firstApi?.signIn?.takeIf { request.web != null } ?: NONE
                // Only token and api-login take the sent password; browser-token never gets a
                // secret from the request. The runner falls back to the repo API's own when the
                // request's runner is null.
                add(
                    TestTargetRequest(
                        id = firstApi?.id,
                        kind = "api",
                        name = firstApi?.name,
                        origin = api,
                        // A request that names its UI gives the runner to the web target.
                        runner = request.runner.takeIf { request.web.isNullOrBlank() } ?: firstApi?.runner,
                        signIn = apiSignIn,
                        username = (if (apiSignIn == API_LOGIN) (request.username ?: firstApi?.username) else null),
                        secret = request.password.takeIf { request.signIn in setOf(TOKEN, API_LOGIN) },
                        // Auth and docs the request leaves out stay with the API.
                        apiAuth = request.apiAuth ?: firstApi?.apiAuth,
                        apiDocs = request.apiDocs ?: firstApi?.apiDocs,
                    ),
                )
            }
        }
        // Repo targets a single-UI request left alone, kept as they are but without a secret.
        return asked + kept.filter { it != firstWeb && it != firstApi }.map { it.asked() }
    }

    /**
     * What is wrong with a whole set of targets: each target's kind, address and way to sign
     * in, what that way needs, its docs, and two targets sharing an address. Empty when the
     * set is fine.
     */
    fun problems(targets: List<TestTargetRequest>, docsProblem: (String?) -> String?): List<String> {
        val problems = mutableListOf<String>()
        for (target in targets) {
            // The label is the name, else the trimmed address, else a generic phrase by kind.
            val label = target.name?.trim()?.takeIf { it.isNotEmpty() }
                ?: target.origin.trim().ifEmpty { if (target.kind == "api") "The API" else "The app" }
            if (target.kind != "web" && target.kind != "api") {
                problems += "$label: ${target.kind} is not a kind of target; use web or api."
            }
            if (target.origin.isBlank()) {
                problems += "$label: say where it answers on this machine."
            } else {
                // The address is checked without a trailing slash, and the check's failure message
                // becomes the problem text.
                runCatching { Origins.requireLoopback(target.origin.trim().trimEnd('/')) }.onFailure {
                    problems += "$label: ${it.message ?: ""}"
                }
            }
            // An unknown kind is checked against the web ways, on top of the kind problem above.
            val ways = if (target.kind == "api") API_SIGN_INS else WEB_SIGN_INS
            if (target.signIn !in ways) {
                val where = if (target.kind == "api") "an API" else "a web app"
                problems += "$label: ${target.signIn} is not a way to sign in to $where; use ${ways.joinToString()}."
            }
            if (target.signIn == ACCOUNT || target.signIn == API_LOGIN) {
                if (target.username.isNullOrBlank()) problems += "$label: signing in needs a username."
            }
            if (target.signIn == API_LOGIN && target.apiAuth?.loginPath.isNullOrBlank()) {
                problems += "$label: signing in through the API needs its login endpoint: /api/auth/login."
            }
            if ((target.signIn == TOKEN || target.signIn == API_LOGIN) &&
                target.apiAuth?.header.isNullOrBlank()
            ) {
                problems += "$label: say which header carries the token: Authorization."
            }
            if (target.kind == "api") docsProblem(target.apiDocs)?.let { problems += "$label: $it" }
        }
        targets.map { it.origin.trim().trimEnd('/') }
            .groupingBy { it }.eachCount()
            .filter { it.value > 1 }.keys
            .forEach { problems += "$it is set up twice: one target per address." }
        return problems
    }

    /**
     * The saved targets from what the caller asked, and the secrets the config keeps. An id
     * the caller names is kept; other targets get numbered ids by kind. A secret-holding target
     * keeps its password or token only when it has one: one sent now, or one the stored config
     * already keeps. A blank secret counts as none. Targets whose way to sign in uses tokens
     * keep their cleaned auth lines, and api targets keep the docs reference `docs` returns.
     */
    fun kept(
        requested: List<TestTargetRequest>,
        secrets: Map<String, String>,
        docs: (String?) -> String?,
    ): Pair<List<TestTarget>, Map<String, String>> {
        // Every named id is reserved first, so a generated id never collides with one named later
        // in the list. For [web with no id, web named "web-1"], the first becomes "web-2".
        val taken = requested.mapNotNull { it.id?.trim()?.takeIf { id -> id.isNotEmpty() } }.toMutableSet()
        val secretsOut = mutableMapOf<String, String>()
        val kept = requested.map { asked ->
            val id = asked.id?.trim()?.takeIf { it.isNotEmpty() } ?: generateSequence(1) { it + 1 }
                .map { "${asked.kind}-$it" }
                .first { it !in taken }
                .also { taken += it }
            val origin = asked.origin.trim().trimEnd('/')
            // A secret included wins; otherwise the one the stored config kept survives.
            val secret = asked.secret?.takeIf { it.isNotBlank() } ?: secrets[id]
            // A secret is kept only for a way that holds one, and hasSecret follows the same test.
            if (asked.signIn in SECRETS && secret != null) secretsOut[id] = secret
            TestTarget(
                id = id,
                kind = asked.kind,
                name = asked.name?.trim()?.takeIf { it.isNotEmpty() } ?: nameOf(origin),
                origin = origin,
                runner = asked.runner?.takeIf { it.isNotBlank() },
                signIn = asked.signIn,
                username = asked.username?.trim()?.takeIf { it.isNotEmpty() }
                    ?.takeIf { asked.signIn == ACCOUNT || asked.signIn == API_LOGIN },
                hasSecret = asked.signIn in SECRETS && secret != null,
                apiAuth = asked.apiAuth?.takeIf { asked.signIn in TOKENS }?.cleaned(),
                apiDocs = if (asked.kind == "api") docs(asked.apiDocs) else null,
            )
        }
        return kept to secretsOut
    }

    /**
     * The single-UI summary of a target list: the web target's origin and runner, the api
     * target's address, the way to sign in of the web target (or of the api target when there
     * is no web one), and the api target's auth and docs lines.
     */
    fun summary(setup: TestSetupResponse, targets: List<TestTarget>): TestSetupResponse {
        val web = targets.firstOrNull { it.kind == "web" }
        val api = targets.firstOrNull { it.kind == "api" }
        val shown = web ?: api
        // The docs fall back to the reply's own when there is no api target or it has none.
        return setup.copy(
            web = web?.origin,
            api = api?.origin,
            runner = web?.runner ?: api?.runner,
            signIn = shown?.signIn ?: NONE,
            username = shown?.username,
            hasSecret = shown?.hasSecret ?: false,
            sessionKept = web?.signedIn ?: false,
            targets = targets,
            apiDocs = api?.apiDocs ?: setup.apiDocs,
            apiAuth = api?.apiAuth,
        )
    }

    /** The target at the given origin, else the web one, else the first. */
    fun reached(targets: List<TestTarget>, origin: String?): TestTarget? {
        val at = origin?.trim()?.trimEnd('/')
        // Stored origins are already trimmed without a trailing slash, so the asked origin is
        // normalised the same way. A null origin matches none.
        return targets.firstOrNull { it.origin == at } ?: targets.firstOrNull { it.kind == "web" } ?: targets.firstOrNull()
    }

    /** A name people would use: the address's host, with the port when the address names one. */
    fun nameOf(origin: String): String = runCatching {
        val host = with(URI(origin)) { this.host + (if (port > 0) ":$port" else "") }
        host.takeIf { it != "null" }
    }.getOrNull() ?: origin

    /** The auth lines trimmed, with blanks falling back to their defaults. */
    private fun TestApiAuth.cleaned() = copy(
        header = header.trim(),
        loginPath = loginPath?.trim()?.takeIf { it.isNotEmpty() },
        userField = userField.trim().ifEmpty { "email" },
        passwordField = passwordField.trim().ifEmpty { "password" },
        tokenPath = tokenPath.trim().ifEmpty { "token" },
    )
}
