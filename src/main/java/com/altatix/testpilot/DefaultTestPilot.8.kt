package com.altatix.testpilot

import com.altatix.client.response.TestCaseResponse
import com.altatix.client.response.TestRunResponse
import com.altatix.notification.FailureReason
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import com.altatix.testpilot.store.TestPilotStore
import com.altatix.testpilot.web.CodeBehind
import java.util.concurrent.CancellationException

internal class DefaultTestPilot(
  private val store: TestPilotStore,
  private val webTests: WebTesting,
  private val app: TestedApp,
  private val notifier: Notifier,
  private val now: () -> Long,
  private val keepRuns: Int,
) : TestPilot {
  /**
   * Run a web case, store the run and report progress through the notifier.
   *
   * A planned case gets the code behind it as context; an unplanned case that fails is
   * diagnosed. When the run wrote steps and the case's intents are unchanged, the stored
   * case takes those steps and the source hashes they were written against.
   */
  internal suspend fun web(response: TestCaseResponse): TestRunResponse {
    val definition = response.definition
    refuseUnrunnable(definition)
    val planned = TestCases.planned(definition)
    // Planned cases need a model to write their steps.
    if (planned && webTests.writer == null) {
      throw TestPilotException(
        503,
        "Writing web tests needs a model: turn on AI in Settings.",
      )
    }
    val label = "Test \u201c${definition.title}\u201d"
    val work = Work("test-run", label, folder(response.project))
    // Progress is opened before the try, and every path through it ends in exactly one of done,
    // cancelled or failed.
    val progress = notifier.begin(work)

    return try {
      val project = app.starter.ready(folder(response.project), definition.origin, definition.runner)
      val context = if (planned) codeBehind(definition) else CodeBehind.NONE
      val (first, provenance) = webOnce(response, project, context, true)

      // Only a failed run of an unplanned case is diagnosed.
      val run =
        if (planned || first.state != "failed") {
          first
        } else {
          first.copy(diagnosis = diagnose(definition, first))
        }
      io {
        // If the case was deleted during the run, the block returns here, so the run itself is not
        // stored either.
        val current = store.case_(response.id) ?: return@io
        val latest = current.definition
        // Keep the written steps and the hashes of the code behind them, unless the
        // case's intents were edited while the run was going.
        if (provenance != null && TestCases.planned(latest) && latest.intents == definition.intents) {
          store.putCase(
            current.copy(
              definition = latest.copy(steps = provenance, sources = latest.sources + context.hashes),
              updated = now(),
              coveredChanged = null,
            ),
          )
        }
        store.putRun(run, keepRuns)
      }
      progress.done(TestCases.summary(run))
      run
    } catch (cancel: CancellationException) {
      progress.cancelled()
      throw cancel
    } catch (cancel: InterruptedException) {
      progress.cancelled()
      throw cancel
    } catch (cause: Throwable) {
      progress.failed(FailureReason.of(cause))
      throw cause
    }
  }

}
