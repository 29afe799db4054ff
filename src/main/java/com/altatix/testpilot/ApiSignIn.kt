/*
 * Gives the header that API calls send: the kept token when there is one, otherwise a token from a
 * JSON login `POST` read at a dotted path in the answer. Every sign-in failure that is handled
 * here becomes a `SignInException` with a message a person can act on.
 */
package com.altatix.testpilot

import com.altatix.automator.web.SignInException
import com.altatix.client.Json
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Signs into a project's API and gives the header its calls send: the token kept in Set up, or
 * one got from the API's login endpoint with the test account.
 *
 * A sign-in that does not get through is a [SignInException] with a readable reason.
 */
class ApiSignIn {
    /**
     * One client with a 10-second connect timeout, reused for every login.
     */
    private val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()

    /**
     * The header to send to the API at [origin]: the kept token when [api] has one, otherwise a
     * token got through [login].
     */
    suspend fun header(origin: String, api: ApiAccess): Pair<String, String> {
        // A kept token always wins, so `login` runs only when Set up keeps no token.
        val token = api.token ?: login(origin, api)
        // An Authorization header takes a scheme; a bare token is sent as a bearer token.
        val value = if (api.auth.header.equals("Authorization", ignoreCase = true) && ' ' !in token.trim()) "Bearer $token" else token
        // For example, `Authorization` with `abc` sends `Bearer abc`, while `Basic abc` has a
        // space and is sent unchanged. Any other header name gets the token as it is.
        return api.auth.header to value
    }

    /**
     * Signs in at `POST` [origin] + the login path with the account of [api], and gives back the
     * token found in the answer at the token path (dots go into nested objects).
     */
    suspend fun login(origin: String, api: ApiAccess): String {
        val account = api.login ?: throw SignInException("Set up keeps no token or login for the API at $origin.")
        val path = api.auth.loginPath ?: throw SignInException("Set up names no login endpoint for the API at $origin.")
        // The JSON field names for the account's email and password come from the auth setup.
        val body = Json.write(mapOf(api.auth.userField to account.email, api.auth.passwordField to account.password))
        val request = HttpRequest.newBuilder(URI.create(origin.trimEnd('/') + "/" + path.trimStart('/')))
            .timeout(Duration.ofSeconds(30))
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build()
        val answer = try {
            runInterruptible(Dispatchers.IO) { client.send(request, HttpResponse.BodyHandlers.ofString()) }
        } catch (e: java.io.IOException) {
            // Only I/O failures are turned into a sign-in error; other exceptions propagate.
            throw SignInException("Could not reach POST $path at $origin: ${e.message ?: e::class.simpleName}")
        }
        // Any status outside 200 to 299 is treated as a rejected account.
        if (answer.statusCode() !in 200..299) {
            throw SignInException("POST $path answered ${answer.statusCode()} for ${account.email}: check the test account in Set up.")
        }
        // The token path may be written as "token", "data.token" or "$.data.token".
        val found = runCatching { Json.mapper.readTree(answer.body()) }.getOrNull()?.let { tree ->
            api.auth.tokenPath.removePrefix("$").trim('.').split('.').filter { it.isNotEmpty() }
                .fold(tree) { node, key -> node.path(key) }
        }
        // A missing path, a body that fails to parse, an object or array at the path, or blank
        // text all give null. For example, `$.data.token` walks `data` and then `token`.
        val token = found?.takeIf { it.isValueNode }?.asString("")?.takeIf { it.isNotBlank() }
        return token ?: throw SignInException("POST $path answered without a token at ${api.auth.tokenPath}.")
    }
}
