/*
 * Declares the persistence contract for projects, their setup and secrets, scans, API explores,
 * use cases, test cases and runs. Most kinds have a list method, an id lookup and a put. Id
 * lookups return null when nothing matches. Scan and explore puts also take a keep count and a
 * pinned id set, and return a list of ids.
 */
package com.altatix.testpilot.store

import com.altatix.client.response.TestApiExploreResponse
import com.altatix.client.response.TestCaseResponse
import com.altatix.client.response.TestProjectResponse
import com.altatix.client.response.TestRunResponse
import com.altatix.client.response.TestScanResponse
import com.altatix.client.response.TestSetupResponse
import com.altatix.testpilot.usecase.UseCaseRow

/**
 * Durable TestPilot state.
 */
interface TestPilotStore : AutoCloseable {
  fun projects(root: String): List<TestProjectResponse>

  fun project(id: String): TestProjectResponse?

  fun putProject(project: TestProjectResponse)

  fun deleteProject(id: String)

  fun setup(project: String): TestSetupResponse?

  fun putSetup(setup: TestSetupResponse)

  /** Every secret the project has been given, keyed by its name. */
  fun secrets(project: String): Map<String, String>

  /** Replace the project's whole secret map. */
  fun putSecrets(
    project: String,
    secrets: Map<String, String>,
  )

  fun scans(project: String): List<TestScanResponse>

  fun scan(id: String): TestScanResponse?

  fun putScan(
    scan: TestScanResponse,
    keep: Int,
    pinned: Set<String> = emptySet(),
  ): List<String>

  fun apiExplores(project: String): List<TestApiExploreResponse>

  fun apiExplore(id: String): TestApiExploreResponse?

  fun putApiExplore(
    explore: TestApiExploreResponse,
    keep: Int,
    pinned: Set<String> = emptySet(),
  ): List<String>

  fun useCases(project: String): List<UseCaseRow>

  fun putUseCases(rows: List<UseCaseRow>)

  fun cases(project: String): List<TestCaseResponse>

  fun case(id: String): TestCaseResponse?

  fun putCase(case: TestCaseResponse)

  fun deleteCase(id: String)

  /**
   * Runs are listed per case, not per project, with at most limit asked for.
   */
  fun runs(
    caseId: String,
    limit: Int,
  ): List<TestRunResponse>

  fun putRun(
    run: TestRunResponse,
    keep: Int,
  )

  /**
   * Defaults to doing nothing, so a store with nothing to release need not override it.
   */
  override fun close() = Unit
}
