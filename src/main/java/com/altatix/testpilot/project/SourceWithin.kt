package com.altatix.testpilot.project

import com.altatix.testpilot.scenario.AppSource

/** This source narrowed to one project's [path], unless that is the whole app. */
fun AppSource.within(path: String): AppSource = if (path.trim('/').isEmpty()) this else ProjectSource(this, path)
