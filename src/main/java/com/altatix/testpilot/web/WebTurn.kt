/*
 * Input handed to WebWriter: page view, intents, done entries, plus optional notes and problem.
 */
package com.altatix.testpilot.web

import com.altatix.automator.web.WebLook
import com.altatix.client.request.TestFact
import com.altatix.testpilot.scenario.SourceExcerpt

data class WebTurn(
    val title: String,
    val notes: String?,
    val intents: List<String>,
    val done: List<Pair<Int, String>>,
    val problem: String?,
    val page: WebLook,
    val code: List<SourceExcerpt> = emptyList(),
    val facts: List<TestFact> = emptyList(),
    val token: String = "",
)
