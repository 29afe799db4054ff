package com.altatix.testpilot

import com.altatix.automator.api.ApiRunner
import com.altatix.automator.api.PlaywrightApiTransport
import com.altatix.automator.web.WebDriver
import com.altatix.testpilot.scenario.ScenarioDrafter
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * The live-API wiring for the agent loop: an [engine] for calling endpoints, an optional
 * [drafter] for the scenario draft, and the sign-in steps for the browser and the API.
 */
data class ApiTesting(
    val engine: ApiRunner = ApiRunner(),
    val drafter: ScenarioDrafter? = null,
    /** A runner handed the browser's session file so API calls share it. */
    val signedIn: (Path) -> ApiRunner = { session -> ApiRunner { PlaywrightApiTransport(session) } },
    /** Signs into the app in the browser for the run, using a temporary working folder. */
    val signIn: suspend (TestAccess) -> Unit = { testAccess ->
        val home =
            runInterruptible(Dispatchers.IO) { Files.createTempDirectory("testpilot-sign-in") }
        try {
            // The driver is closed as soon as open returns, so no browser stays up for the run;
            // the session passed in is what the later steps share.
            WebDriver
                .open(
                    origin = testAccess.origin,
                    start = "/",
                    folder = home,
                    session = testAccess.session,
                    account = testAccess.account,
                ).close()
        } finally {
            // Runs even when open, close or the caller's coroutine fails or is cancelled, so the
            // temporary folder never outlives the call.
            runInterruptible(Dispatchers.IO) { home.toFile().deleteRecursively() }
        }
    },
    /** Signs into the API. */
    val apiSignIn: ApiSignIn = ApiSignIn(),
)
