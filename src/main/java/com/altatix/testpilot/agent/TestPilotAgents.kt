package com.altatix.testpilot.agent

import com.altatix.ai.session.SessionEnd
import com.altatix.automator.scan.ScanConfig
import com.altatix.automator.scan.ScanCoverage
import com.altatix.automator.scan.ScanEvent
import com.altatix.automator.scan.Scanner
import com.altatix.client.response.TestProjectResponse
import com.altatix.testpilot.agent.drafter.UseCaseDraftRequest
import com.altatix.testpilot.agent.drafter.UseCaseDrafts
import com.altatix.testpilot.agent.webexplore.WebExploreInput
import com.altatix.testpilot.apiexplore.ApiExploreInput
import com.altatix.testpilot.plan.TestPlanner
import com.altatix.testpilot.scenario.ScenarioDrafter
import com.altatix.testpilot.web.WebWriter
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

/**
 * The agents TestPilot runs. Each one is `null` when it is not available.
 */
public interface TestPilotAgents {

  /** The test planner, or `null` when there is none. */
  public fun planner(): TestPlanner?

  /** The scenario drafter, or `null` when there is none. */
  public fun scenarioDrafter(): ScenarioDrafter?

  /** The web test writer, or `null` when there is none. */
  public fun webWriter(): WebWriter?

  /** The use case drafter, or `null` when there is none. */
  public fun useCaseDrafter(): TestPilotAgent<UseCaseDraftRequest, UseCaseDrafts>?

  /** Explores the API and returns the [SessionEnd]; `null` when there is none. */
  public fun apiExplorer(): TestPilotAgent<ApiExploreInput, SessionEnd>?

  /** The web explorer for [project], or `null` when there is none. */
  public fun webExplorer(project: TestProjectResponse): TestPilotAgent<WebExploreInput, ScanCoverage>?

  /**
   * Walks the project's web app and emits what it finds. Uses the web explorer when there is one,
   * otherwise a plain [Scanner] scan with [config].
   */
  public fun walk(
    project: TestProjectResponse,
    config: ScanConfig,
  ): Flow<ScanEvent> {
    // Resolved when walk is called, not when the returned flow is collected.
    val explorer = webExplorer(project)
    return if (explorer == null) {
      // Used whenever there is no web explorer, which is always the case for NONE.
      Scanner().scan(config)
    } else {
      // channelFlow lets the explorer's step callback call send. The flow ends when run returns,
      // and the ScanCoverage that run returns is dropped, so only the steps reach the collector.
      // Each collection runs the explorer again.
      channelFlow {
        explorer.run(WebExploreInput(config) { step -> send(step) })
      }
    }
  }

  public companion object {
    /** No agents: every method returns `null`. */
    public val NONE: TestPilotAgents = object : TestPilotAgents {
      override fun planner(): TestPlanner? = null

      override fun scenarioDrafter(): ScenarioDrafter? = null

      override fun webWriter(): WebWriter? = null

      override fun useCaseDrafter(): TestPilotAgent<UseCaseDraftRequest, UseCaseDrafts>? = null

      override fun apiExplorer(): TestPilotAgent<ApiExploreInput, SessionEnd>? = null

      override fun webExplorer(
        project: TestProjectResponse,
      ): TestPilotAgent<WebExploreInput, ScanCoverage>? = null
    }
  }
}
