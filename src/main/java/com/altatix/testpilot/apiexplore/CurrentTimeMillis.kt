/*
 * Supplies the current wall-clock time in milliseconds as a function value.
 */
package com.altatix.testpilot.apiexplore

/**
 * Wall clock source.
 */
private object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
