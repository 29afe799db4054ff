package com.altatix.testpilot

/**
 * Makes a repo's app ready before a run.
 */
fun interface AppStarter {
    /**
     * `null` if the app is ready; otherwise the reason it could not be made ready.
     */
    suspend fun ready(
        root: String,
        origin: String,
        runner: String?,
    ): String?

    companion object {
        /** Nothing to start; always ready. */
        val NONE: AppStarter = AppStarter { _, _, _ -> null }
    }
}
