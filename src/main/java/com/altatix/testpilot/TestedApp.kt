package com.altatix.testpilot

import com.altatix.client.response.TestProjectResponse
import com.altatix.testpilot.scenario.ApiContract
import com.altatix.testpilot.scenario.AppSource

// ── What the product is pointed at ────────────────────────────────────

/**
 * The app [TestPilot] tests.
 */
class TestedApp(
    /** Looks up a project; by default one named after its key. */
    val projects: suspend (project: String) -> TestProjectResponse = { key ->
        TestProjectResponse(key, key, key, "", 0L, 0L)
    },
    /** How the app is started. */
    val starter: AppStarter = AppStarter.NONE,
    /**
     * How tests get signed in for a project and origin; null means no sign-in.
     */
    val access: suspend (project: String, origin: String) -> TestAccess? = { _, _ -> null },
    /**
     * The app's source, for planning a test; null when there is none.
     */
    val source: AppSource? = null,
    /**
     * The app's API contract for a project; null when there is none.
     */
    val contract: suspend (project: String) -> ApiContract? = { null },
)
