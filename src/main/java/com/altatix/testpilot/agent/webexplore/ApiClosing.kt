package com.altatix.testpilot.agent.webexplore

import com.altatix.testpilot.agent.code.ApiReader

import kotlinx.coroutines.CoroutineScope

// Closes the API reader when there is one.
private class ApiClosing(
    private val api: ApiReader?,
) : suspend CoroutineScope.() -> Unit? {
    /**
     * Yields null, not Unit, when there is no API reader.
     */
    override suspend operator fun invoke(coroutineScope: CoroutineScope): Unit? = api?.closing()
}
