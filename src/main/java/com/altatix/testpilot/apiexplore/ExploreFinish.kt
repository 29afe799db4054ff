package com.altatix.testpilot.apiexplore

import com.altatix.client.response.TestApiExploreResponse

/**
 * Finishes an explore by applying ending to the project's live response, keeping the result and
 * writing it back. Nothing happens unless that live response still has first's id.
 */
internal suspend fun exploreFinish(
    caller: ApiCaller?,
    explores: DefaultApiExplores,
    project: String,
    ending: (TestApiExploreResponse) -> TestApiExploreResponse,
    first: TestApiExploreResponse,
) {
    // The caller is closed before the id check, so it is closed even when nothing else changes.
    caller?.closing()
    val response = explores.live.value[project] ?: return
    if (response.id != first.id) {
        return
    }
    val ended = ending(response)
    try {
        explores.keep(ended)
    } catch (error: Throwable) {
        // A failure while keeping is ignored; the change below still applies.
    }
    explores.change(project, first) { ended }
}
