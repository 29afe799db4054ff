package com.altatix.testpilot.scenario

/** Where the scenario tools get the app's code from. */
interface AppSource {
    /** Api endpoints the code declares. */
    suspend fun endpoints(): List<ApiEndpoint>

    /** Pages the app serves; empty by default. */
    suspend fun pages(): List<AppPage> = emptyList()

    /** The text of one file, or `null`. */
    suspend fun read(file: String): String?

    /** The app's own origins; empty by default. */
    suspend fun origins(): List<String> = emptyList()

    /** The source's root path, if it has one; `null` by default. */
    val root: String? get() = null
}
