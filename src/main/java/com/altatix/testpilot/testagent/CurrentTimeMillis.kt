package com.altatix.testpilot.testagent

// Wall-clock time in milliseconds.
internal fun currentTimeMillis(): Long = System.currentTimeMillis()
