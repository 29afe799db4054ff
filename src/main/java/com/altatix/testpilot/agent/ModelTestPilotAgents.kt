/*
 * Builds the TestPilot agents from one shared AiModels. The planner, scenario drafter, web writer
 * and use case drafter are made once, when the object is built, and the same instance is returned
 * on every call. The two explorers check models.settings.available on each call and return null
 * when AI is off. Otherwise each call builds a new explorer.
 */
package com.altatix.testpilot.agent

import com.altatix.ai.AiModels
import com.altatix.ai.ModelChoice
import com.altatix.ai.configured
import com.altatix.ai.session.SessionEnd
import com.altatix.automator.scan.ScanCoverage
import com.altatix.client.response.TestProjectResponse
import com.altatix.client.response.TreeResponse
import com.altatix.testpilot.agent.drafter.UseCaseDraftRequest
import com.altatix.testpilot.agent.drafter.UseCaseDrafter
import com.altatix.testpilot.agent.drafter.UseCaseDrafts
import com.altatix.testpilot.agent.webexplore.ExploreInputs
import com.altatix.testpilot.agent.webexplore.WebExploreAgent
import com.altatix.testpilot.agent.webexplore.WebExploreInput
import com.altatix.testpilot.apiexplore.ApiExploreInput
import com.altatix.testpilot.apiexplore.ApiExplorerAgent
import com.altatix.testpilot.plan.TestGeneratorAgent
import com.altatix.testpilot.plan.TestPlanner
import com.altatix.testpilot.project.within
import com.altatix.testpilot.scenario.AppSource
import com.altatix.testpilot.scenario.ModelScenarioDrafter
import com.altatix.testpilot.scenario.ScenarioDrafter
import com.altatix.testpilot.web.ModelWebWriter
import com.altatix.testpilot.web.WebWriter

/**
 * The agents backed by [models]. The explorers are `null` while AI is switched off.
 *
 * @param files loads the project's file tree for the planner.
 */
public class ModelTestPilotAgents(
  private val models: AiModels,
  private val source: AppSource,
  private val files: suspend () -> TreeResponse,
  // Supplies the web explorer's inputs for a project.
  private val inputs: (TestProjectResponse) -> ExploreInputs,
) : TestPilotAgents {

  private val planner = TestGeneratorAgent(models, source, files)

  private val drafter = ModelScenarioDrafter(models)

  private val writer = ModelWebWriter(models)

  private val useCases = UseCaseDrafter(models)

  override fun planner(): TestPlanner = planner

  override fun scenarioDrafter(): ScenarioDrafter = drafter

  override fun webWriter(): WebWriter = writer

  override fun useCaseDrafter(): TestPilotAgent<UseCaseDraftRequest, UseCaseDrafts> = useCases

  /**
   * The agent gets models.configured() and housekeeping(). With a light model set, housekeeping()
   * gives that model at "low" effort; for example, lightModel = m yields ModelChoice(m, "low").
   */
  override fun apiExplorer(): TestPilotAgent<ApiExploreInput, SessionEnd>? =
    if (!models.settings.available) null else ApiExplorerAgent(
      models.configured(),
      housekeeping(),
    )

  override fun webExplorer(
    project: TestProjectResponse,
  ): TestPilotAgent<WebExploreInput, ScanCoverage>? {
    // The check comes before inputs(project), so nothing about the project is read while AI is
    // off.
    if (!models.settings.available) return null

    // inputs is called once per webExplorer call, and every lambda below shares this one read.
    val read = inputs(project)
    // The source is narrowed to the project's path. Null endpoints, search hits or server output
    // turn into empty results through orEmpty, while contract is passed through as is.
    return WebExploreAgent(
      models,
      source.within(project.path),
      { read.endpoints().orEmpty() },
      read::contract,
      { read.search(it).orEmpty() },
      { from, to -> read.serverOutput(from, to).orEmpty() },
    )
  }

  // The light model at low effort when one is set, otherwise the regular models.
  private fun housekeeping(): AiModels =
    models
      .settings
      .lightModel
      ?.let { model -> models.choosing(ModelChoice(model, "low")) }
      ?: models
}
