package com.altatix.testpilot.apiexplore

/**
 * Never supplies a header, whether fresh or not.
 */
private suspend fun headerApiStub(fresh: Boolean): Pair<String, String>? = null
