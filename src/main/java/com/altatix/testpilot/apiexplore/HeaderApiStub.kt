package com.altatix.testpilot.apiexplore

/**
 * Never supplies a header, whether fresh or not.
 */
internal suspend fun headerApiStub(fresh: Boolean): Pair<String, String>? = null
