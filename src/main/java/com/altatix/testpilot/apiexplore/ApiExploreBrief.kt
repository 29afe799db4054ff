/*
 * Immutable value holding the explored API's name, origin, operations and a writes flag.
 */
package com.altatix.testpilot.apiexplore

data class ApiExploreBrief(
    val name: String,
    val origin: String,
    val operations: List<ApiOperation>,
    val describedBy: String,
    val signedIn: String,
    val writes: Boolean,
)
