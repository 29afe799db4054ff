/*
 * Starts an API explore by passing the owner's root and path to explores, together with the
 * started response, the target and the agent.
 */
package com.altatix.testpilot.apiexplore

import com.altatix.ai.session.SessionEnd
import com.altatix.client.response.TestApiExploreResponse
import com.altatix.client.response.TestProjectResponse
import com.altatix.client.response.TestTarget
import com.altatix.testpilot.agent.TestPilotAgent

internal suspend fun startExplore(
    explores: DefaultApiExplores,
    owner: TestProjectResponse,
    started: TestApiExploreResponse,
    api: TestTarget,
    agent: TestPilotAgent<ApiExploreInput, SessionEnd>,
) {
    // Only root and path are taken from owner.
    explores.explore(owner.root, owner.path, started, api, agent)
}
