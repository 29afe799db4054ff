/*
 * Holds a call's method, path and source position.
 */
package com.altatix.testpilot.facts

data class CodeCall(
    val method: String,
    val path: String,
    val file: String,
    val line: Int,
) {
    fun said(): String = "$method $path $file:$line"
}
