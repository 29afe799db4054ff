package com.altatix.testpilot

import com.altatix.automator.web.SignInException
import com.altatix.client.request.TestCaseRequest
import com.altatix.client.response.TestRunResponse
import java.nio.file.Files

/**
 * The orchestration behind [TestPilot]: start the app, sign in where a session or a token
 * allows it, and run the case through the api.
 */
class DefaultTestPilot(private val app: TestedApp) : TestPilot {

    /**
     * One attempt: start it, sign in where we have a reason to, run the case.
     *
     * The app is started first so it's up.
     */
    suspend fun runOnce(caseId: String, project: String, definition: TestCaseRequest): TestRunResponse {
        val starter = app.starter
        // The app is started before access is looked up, so every path below, refused ones
        // included, reports the same started value.
        val started = starter.ready(folder(project), definition.origin, definition.runner)
        val access = app.access(project, definition.origin)

        // An API token takes its own sign-in path.
        val api = access?.api
        if (access != null && api != null) return apiSignedIn(caseId, project, definition, started, access.origin, api)

        // An account but no kept session file: sign in first, and a failed sign-in ends the run.
        if (access != null && access.account != null && !io { Files.isRegularFile(access.session) }) {
            // refreshed gives back a reason text when sign-in fails and null when it worked, so
            // any value here ends the run as refused.
            refreshed(access)?.let {
                return refused(caseId, project, definition, started, it)
            }
        }

        // Every result carries the started value from the readiness step, on the first try and on
        // the retry alike.
        val run = apiOnce(caseId, project, definition, access).copy(started = started)

        // A 401 may mean the kept sign-in is spent: sign in again with the account we hold and
        // run once more; without an account, or when the sign-in fails, the run is refused.
        if (access == null || !turnedAway(definition, run)) return run

        val reason = if (access.account == null) {
            "The app answered 401: it does not take the kept sign-in any more. Sign in again in Set up, or give a test account there so runs sign themselves in."
        } else {
            refreshed(access)
        }
        if (reason != null) return refused(caseId, project, definition, started, reason)
        val retried = apiOnce(caseId, project, definition, access).copy(started = started)
        // Only one retry is made. A second 401 is refused rather than signing in again.
        if (!turnedAway(definition, retried)) return retried
        return refused(
            caseId, project, definition, started,
            "The app answered 401 though " + access.account?.email + " had just signed in: this API may sign in another way than the web app.",
        )
    }

    /**
     * Run on the kept token and, when the api answers 401 and a login is set up, get a fresh
     * token through [header] and run once more.
     */
    private suspend fun apiSignedIn(
        caseId: String,
        project: String,
        definition: TestCaseRequest,
        started: String,
        origin: String,
        api: ApiAccess,
    ): TestRunResponse {
        val first = try {
            header(project, origin, api, fresh = false)
        } catch (e: SignInException) {
            // A sign-in failure becomes a refused run, with an empty reason when the exception has
            // no message.
            return refused(caseId, project, definition, started, e.message ?: "")
        }
        val run = once(caseId, project, definition, started, first)
        if (!turnedAway(definition, run)) return run
        // Without a login there is no way to get another token, so this 401 is final.
        if (api.login == null) {
            return refused(
                caseId, project, definition, started,
                "The API answered 401: it does not take the token in Set up any more (it may have expired). Give a new one there, sign in in the browser again, or sign in through its login endpoint so runs get their own.",
            )
        }
        val again = try {
            // fresh = true is used only after the kept token has drawn a 401.
            header(project, origin, api, fresh = true)
        } catch (e: SignInException) {
            return refused(caseId, project, definition, started, e.message ?: "")
        }
        val retried = once(caseId, project, definition, started, again)
        if (!turnedAway(definition, retried)) return retried
        return refused(
            caseId, project, definition, started,
            "The API answered 401 with a token just got from POST ${api.auth.loginPath}: it may take the token in another header than ${api.auth.header}.",
        )
    }
}
