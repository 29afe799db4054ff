package com.altatix.testpilot.agent.webexplore

import com.altatix.ai.AiModels
import com.altatix.ai.session.SessionEnd
import com.altatix.automator.scan.ScanConfig
import com.altatix.automator.scan.ScanEvent
import com.altatix.automator.scan.ScanFinding
import com.altatix.automator.scan.ScreenLink
import com.altatix.testpilot.agent.explorer.ExplorerAgent
import com.altatix.testpilot.agent.screen.ScreenAtlas
import com.altatix.testpilot.agent.webexplore.resume.ResumeState
import com.altatix.testpilot.agent.webexplore.resume.ResumeStore
import com.altatix.testpilot.agent.webexplore.resume.ResumedScreen
import com.altatix.testpilot.agent.webexplore.resume.ResumedSession
import com.altatix.testpilot.facts.ScreenOutlines
import com.altatix.testpilot.scenario.AppPage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Walks one charter: resumes its saved session unless the charter already failed once, runs [session], records a
 * failure finding, marks the charter finished unless it is to be tried again, then checkpoints.
 */
internal suspend inline fun WebExploreAgent.walkCharter(
    charter: Charter,
    again: Map<Charter, ResumedSession>,
    sessions: AtomicInteger,
    thinking: AiModels,
    housekeeping: AiModels,
    config: ScanConfig,
    pages: List<AppPage>,
    ledger: CoverageLedger,
    noinline emit: suspend (ScanEvent) -> Unit,
    noinline ask: suspend (String) -> String,
    outlines: ScreenOutlines,
    atlas: ScreenAtlas,
    running: ConcurrentHashMap<String, ResumedSession>,
    agents: ConcurrentHashMap<String, ExplorerAgent>,
    failedOnce: ConcurrentHashMap.KeySetView<Charter, Boolean>,
    finished: CopyOnWriteArrayList<Charter>,
    saving: Mutex,
    current: Ref.ObjectRef<List<Charter>>,
    told: Mutex,
    round: Ref.IntRef,
    personasDone: Ref.BooleanRef,
    started: Long,
    limited: Ref.BooleanRef,
    producer: ProducerScope<ScanEvent>,
    screens: List<ResumedScreen>,
    links: List<ScreenLink>,
) = run {
    // A charter that already failed once starts a fresh session instead of resuming its saved one.
    val resumed = again[charter]?.takeUnless { charter in failedOnce }
    // A resumed session keeps its id. A new one takes the next run-wide number, for example "s3"
    // after two others.
    val id = resumed?.id ?: "s${sessions.incrementAndGet()}"
    val token = resumed?.token ?: tokens()
    val priorBrief = resumed?.brief
    val end: SessionEnd = session(id, charter, token, priorBrief, thinking, housekeeping, config, pages, ledger, emit, ask, outlines, atlas, running, agents)
    // A charter failing for the first time is tried again later in the round; a second failure finishes it.
    if (end.reason in WebExploreAgent.FAILURES && failedOnce.add(charter)) {
        // failedOnce.add both tests and records the first failure, so a concurrent walk cannot
        // count it twice. The charter stays out of finished, so it is walked again.
        ledger.finding(ScanFinding(charter.start ?: "/", "Session $id (${charter.title}) failed: ${end.summary ?: end.reason}. It is tried again later in the round.", kind = "failed"))
    } else {
        if (end.reason in WebExploreAgent.FAILURES) ledger.finding(ScanFinding(charter.start ?: "/", "Session $id (${charter.title}) failed again: ${end.summary ?: end.reason}.", kind = "failed"))
        // Reached on success, on any other end reason, or on a second failure. Finished charters
        // are not walked again.
        finished += charter
    }
    // Checkpoint after every session.
    checkpoint(saving, current, told, ledger, round, finished, running, sessions, personasDone, this, started, limited, producer, screens, links, agents, config)
    // The charter is paired with how its session ended.
    charter to end
}

/**
 * Saves the run's state to the run folder's resume record, so a crashed run can go on from here: the ledger, the
 * screens and links found, the round, the charters finished and still queued, and the sessions in flight.
 */
internal suspend fun checkpoint(
    saving: Mutex,
    current: Ref.ObjectRef<List<Charter>>,
    told: Mutex,
    ledger: CoverageLedger,
    round: Ref.IntRef,
    finished: CopyOnWriteArrayList<Charter>,
    running: ConcurrentHashMap<String, ResumedSession>,
    sessions: AtomicInteger,
    personasDone: Ref.BooleanRef,
    agent: WebExploreAgent,
    started: Long,
    limited: Ref.BooleanRef,
    producer: ProducerScope<ScanEvent>,
    screens: List<ResumedScreen>,
    links: List<ScreenLink>,
    agents: ConcurrentHashMap<String, ExplorerAgent>,
    config: ScanConfig,
) {
    saving.withLock {
        val state = told.withLock {
            ResumeState(
                ledger.coverage, ledger.answered(), screens.toList(), links.toList(), round.element, finished.toList(),
                current.element.filter { it !in finished }, running.values.toList(), sessions.get(), personasDone.element,
                agent.now() - started, limited.element,
            )
        }
        ResumeStore.write(config.folder, state)
    }
}
