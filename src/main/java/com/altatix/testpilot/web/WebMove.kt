package com.altatix.testpilot.web

import com.altatix.automator.web.WebStep

/** One turn of the web writer: the next steps to do, or that the test is finished, or that it is blocked. */
data class WebMove(val intent: Int, val steps: List<WebStep>, val done: Boolean = false, val blocked: String? = null)
