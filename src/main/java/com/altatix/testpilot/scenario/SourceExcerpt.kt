package com.altatix.testpilot.scenario

/** Lines [[from], [to]] of [file], as read by [ScenarioSources]. */
data class SourceExcerpt(val file: String, val from: Int, val to: Int, val text: String)
