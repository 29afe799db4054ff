package com.altatix.testpilot

import com.altatix.client.request.TestCaseRequest
import com.altatix.client.response.TestCaseResponse
import com.altatix.client.response.TestRunResponse
import com.altatix.notification.Notifier
import com.altatix.testpilot.facts.CodeFacts
import com.altatix.testpilot.store.TestPilotStore
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Semaphore

/**
 * Runs API and web test cases against the tested app.
 */
public class DefaultTestPilot(
        private val store: TestPilotStore,
        private val apiTests: ApiTesting = ApiTesting(),
        private val webTests: WebTesting = WebTesting(),
        private val app: TestedApp = TestedApp(),
        private val notifier: Notifier = Notifier.NONE,
        private val now: () -> Long = { System.currentTimeMillis() },
        private val keepRuns: Int = KEEP_RUNS,
) : TestPilot {

        private val apiHeaders = ConcurrentHashMap<String, Pair<String, String>>()
        // Null when the app has no source. Then every case reports no stale files and rechecked
        // does nothing.
        private val facts = app.source?.let { CodeFacts(it) }
        // Caps concurrent browser sessions at MAX_BROWSERS.
        private val browsers = Semaphore(MAX_BROWSERS)
        private val runs = StoppableRuns()

        private val runsGoing = MutableStateFlow<Map<String, TestRunResponse>>(emptyMap())

        // A read-only view, so only this class can change runsGoing.
        private val live: StateFlow<Map<String, TestRunResponse>> = runsGoing

        override suspend fun cases(project: String): List<TestCaseResponse> {
                known(project)
                val cases = io {
                        store.cases(project).map {
                                // A limit of one gives at most one run, and lastRun stays null for
                                // a case never run.
                                it.copy(lastRun = store.runs(it.id, 1).firstOrNull())
                        }
                }
                // Hash every source file of every case in one pass.
                val hashes = facts?.hashes(cases.flatMap { it.definition.sources.keys }) ?: emptyMap()
                // A file missing from the shared hash map counts as stale, because its recorded
                // hash never equals null.
                return cases.map { it.copy(stale = stale(it.definition, hashes)) }
        }

        override suspend fun case(id: String): TestCaseResponse =
                io { found(id).copy(lastRun = store.runs(id, 1).firstOrNull()) }.let { it.copy(stale = stale(it.definition)) }

        /** What a case depends on that has changed, one path per file that now differs. */
        private suspend fun stale(definition: TestCaseRequest): List<String> =
                if (facts == null || definition.sources.isEmpty()) emptyList()
                else stale(definition, facts.hashes(definition.sources.keys))

        /** The sorted source files whose recorded hash differs from the current one. */
        private fun stale(definition: TestCaseRequest, now: Map<String, String>): List<String> =
                if (facts == null) emptyList()
                else definition.sources.filter { (file, hash) -> now[file] != hash }.keys.sorted()

        /** Stores the current source hashes on a case whose sources have changed. */
        private suspend fun rechecked(id: String) {
                val code = facts ?: return
                val case = io { found(id) }
                // Writes only when some file differs, so an unchanged case keeps its updatedAt.
                if (stale(case.definition).isEmpty()) return
                // Fresh hashes replace the recorded map, so the case stops reporting these files
                // as stale.
                val hashes = code.hashes(case.definition.sources.keys)
                io {
                        store.putCase(
                                case.copy(
                                        definition = case.definition.copy(sources = hashes),
                                        updatedAt = this.now(),
                                )
                        )
                }
        }
}
