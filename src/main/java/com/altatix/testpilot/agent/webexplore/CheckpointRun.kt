package com.altatix.testpilot.agent.webexplore

import com.altatix.automator.scan.ScanConfig
import com.altatix.automator.scan.ScanEvent
import com.altatix.automator.scan.ScreenLink
import com.altatix.testpilot.agent.explorer.ExplorerAgent
import com.altatix.testpilot.agent.webexplore.resume.ResumedScreen
import com.altatix.testpilot.agent.webexplore.resume.ResumedSession

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.sync.Mutex

/**
 * Bundles the shared run state so the checkpoint can be passed as a coroutine block. The Ref
 * holders and concurrent collections let it see values written after construction.
 */
private class CheckpointRun(
    private val saving: Mutex,
    private val current: Ref.ObjectRef<List<Charter>>,
    private val told: Mutex,
    private val ledger: CoverageLedger,
    private val round: Ref.IntRef,
    private val finished: CopyOnWriteArrayList<Charter>,
    private val running: ConcurrentHashMap<String, ResumedSession>,
    private val sessions: AtomicInteger,
    private val personasDone: Ref.BooleanRef,
    private val agent: WebExploreAgent,
    private val started: Long,
    private val limited: Ref.BooleanRef,
    private val scope: ProducerScope<ScanEvent>,
    private val screens: List<ResumedScreen>,
    private val links: List<ScreenLink>,
    private val agents: ConcurrentHashMap<String, ExplorerAgent>,
    private val config: ScanConfig,
) : suspend CoroutineScope.() -> Unit {
    /**
     * The receiver scope is ignored. Every call forwards the same captured state, in the order
     * checkpoint takes it.
     */
    override suspend operator fun invoke(coroutineScope: CoroutineScope): Unit = checkpoint(
        saving,
        current,
        told,
        ledger,
        round,
        finished,
        running,
        sessions,
        personasDone,
        agent,
        started,
        limited,
        scope,
        screens,
        links,
        agents,
        config,
    )
}
