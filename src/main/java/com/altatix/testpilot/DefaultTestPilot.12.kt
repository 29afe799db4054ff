package com.altatix.testpilot

import com.altatix.client.request.TestCaseRequest
import com.altatix.client.request.TestScenarioMessage
import com.altatix.client.request.TestScenarioRequest
import com.altatix.client.response.TestCaseResponse
import com.altatix.client.response.TestRunResponse
import com.altatix.notification.Notifier
import com.altatix.testpilot.scenario.AppSource
import com.altatix.testpilot.scenario.ScenarioDrafter
import com.altatix.testpilot.store.SqliteTestPilotStore
import com.altatix.testpilot.store.TestPilotStore
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * The constructor is private, so instances come only from create.
 */
public class DefaultTestPilot private constructor(
  private val store: TestPilotStore,
  private val apiTests: ApiTesting,
  private val app: TestedApp,
  private val notifier: Notifier,
  private val now: () -> Long = { System.currentTimeMillis() },
) : TestPilot {

  /** The logged-in headers kept per project. */
  private val apiHeaders = ConcurrentHashMap<String, Pair<String, String>>()

  /** The watched runs still going, keyed by their case id. */
  private val runsGoing = MutableStateFlow<Map<String, TestRunResponse>>(emptyMap())

  /**
   * The logged-in header to send for this project, signed in once and kept
   * until a fresh one is asked for.
   */
  private suspend fun apiSignedInHeader(
    project: String,
    origin: String,
    api: ApiAccess,
    fresh: Boolean,
  ): Pair<String, String> {
    // Dropping the kept header makes the lines below sign in again, even if one was kept.
    if (fresh) apiHeaders.remove(project)
    // The check and the store are separate steps, so two callers for one project can both sign in;
    // the header stored later is the one kept.
    apiHeaders[project]?.let { return it }
    val header = apiTests.apiSignIn.header(origin, api)
    apiHeaders[project] = header
    return header
  }

  /**
   * Runs the case once with the logged-in header added, stamped with when
   * it was started.
   */
  private suspend fun apiSignedInOnce(
    caseId: String,
    project: String,
    definition: TestCaseRequest,
    started: String,
    header: Pair<String, String>,
  ): TestRunResponse {
    // copy builds a new request, so the definition passed in keeps its own headers.
    val request = definition.copy(headers = definition.headers + header)
    val run = apiOnce(caseId, project, request, null)
    // Overrides whatever at the run came back with, so it carries the start stamp given here.
    return run.copy(at = started)
  }

  /** The case a scenario becomes: an api case bound to the scenario's origin. */
  private fun draftCase(scenario: TestScenarioRequest, definition: TestCaseRequest): TestCaseRequest =
    definition.copy(type = "api", origin = scenario.origin)

  /** The text of a scenario message. */
  private fun draftStepText(it: TestScenarioMessage): CharSequence = it.text

  /** Records the latest steps on a watched run. */
  private fun webOnceUpdate(
    watched: Boolean,
    case: TestCaseResponse,
    going: TestRunResponse,
    steps: List<TestScenarioMessage>,
  ) {
    if (watched) {
      // update may rerun this lambda when another writer changes the map first, so steps recorded
      // for other cases are not lost. now() can then be read more than once, and ended holds the
      // time of the latest step update rather than when the run finished.
      runsGoing.update { it + (case.id to going.copy(ended = now(), steps = steps)) }
    }
  }

  /** The run a spec finished with. */
  private fun specOnceRun(
    runId: String,
    case: TestCaseResponse,
    definition: TestCaseRequest,
    begun: Long,
    total: Int,
    started: String,
    state: String,
    steps: List<TestScenarioMessage>,
  ): TestRunResponse =
    TestRunResponse(
      id = runId,
      case = case.id,
      project = case.project,
      title = definition.title,
      origin = definition.origin,
      state = state,
      started = begun,
      ended = now(),
      error = "",
      steps = steps,
      messages = total,
      at = started,
    )

  /** The first part of a documented pair. */
  private fun documentedSaid(pair: Pair<String, String>): CharSequence {
    // Destructuring with one name takes only component1, the first of the pair.
    val (said) = pair
    return said
  }

  private interface KindRunner {
    suspend fun run(case: TestCaseResponse): TestRunResponse
    suspend fun replays(case: TestCaseResponse, started: String?): List<TestRunResponse>
    suspend fun write(case: TestCaseResponse)
  }

  public companion object {
    /**
     * A test pilot whose store lives in `dataDir`. The scenario drafter and
     * the app source are optional.
     */
    public fun create(
      dataDir: Path,
      notifier: Notifier = Notifier.NONE,
      drafter: ScenarioDrafter? = null,
      source: AppSource? = null,
      starter: AppStarter = AppStarter.NONE,
    ): DefaultTestPilot =
      DefaultTestPilot(
        SqliteTestPilotStore.open(dataDir),
        ApiTesting(drafter = drafter),
        TestedApp(starter = starter, source = source),
        notifier,
      )
  }
}
