// Replacement for the maker's com.altatix.ai.session.SessionContext and SessionWindow: written from this project's callers.
package com.altatix.ai.session

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

/** How a session shows its earlier tool results to the model. */
interface SessionContext {
    /** What each of the session's tool results, in order, is shown as now. */
    fun shown(results: List<String>): List<String>
}

/**
 * Keeps the last [wholeResults] tool results whole; each older one is summarized once, in [scope], with
 * [summarize], and shown by its summary (its head until the summary is ready).
 */
class SessionWindow(
    private val scope: CoroutineScope,
    private val wholeResults: Int,
    private val summarize: suspend (String) -> String,
) : SessionContext {
    private val summaries = ConcurrentHashMap<Int, String>()
    private val asked = ConcurrentHashMap.newKeySet<Int>()

    override fun shown(results: List<String>): List<String> = results.mapIndexed { i, text ->
        if (i >= results.size - wholeResults || text.length <= HEAD) return@mapIndexed text
        if (asked.add(i)) scope.launch { summaries[i] = runCatching { summarize(text) }.getOrElse { text.take(HEAD) } }
        "(An older result, shortened.) " + (summaries[i] ?: (text.take(HEAD) + " …"))
    }

    /** The summaries of the results shortened so far, in order; blank when none is. */
    fun brief(): String = summaries.toSortedMap().values.joinToString("\n")

    private companion object {
        const val HEAD = 600
    }
}
