/*
 * Wraps an `AppSource` as a plain suspend function, in which a missing file reads as an empty
 * string instead of null.
 */
package com.altatix.testpilot.agent.webexplore

import com.altatix.testpilot.scenario.AppSource

/**
 * Lets an AppSource be passed where a suspend (String) -> String is expected.
 */
internal class AppSourceReader(
    private val source: AppSource,
) : suspend (String) -> String {
    override suspend operator fun invoke(file: String): String =
        source.read(file).orEmpty()
}
