package com.altatix.testpilot.apiexplore

/** An event reported during an API explore: an agent step, a call made, or a use case found. */
sealed interface ApiExploreEvent
