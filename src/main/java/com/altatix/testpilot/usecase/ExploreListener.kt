package com.altatix.testpilot.usecase

/**
 * Receives the lifecycle of an exploration.
 *
 * Every method has a no-op default, so a listener implements only the callbacks it cares about - or none at all.
 */
interface ExploreListener {
    /**
     * The keys of the use cases pinned in [project]. None by default.
     */
    suspend fun pinned(project: String): Set<String> = emptySet()

    /**
     * The exploration [explore] of [project] ended, with the use cases it [found] and the keys it [forgotten].
     */
    suspend fun ended(
        project: String,
        explore: String,
        found: List<FoundUseCase>,
        forgotten: List<String>,
    ) {}

    /**
     * NONE holds no state, so one shared instance serves every caller. Its pinned returns an empty
     * set and its ended does nothing.
     */
    companion object {
        /**
         * The default when there is nothing to report to; nobody is notified.
         */
        val NONE: ExploreListener = object : ExploreListener {}
    }
}
