package com.altatix.testpilot.explore

import com.altatix.client.response.TestProjectResponse
import com.altatix.client.response.TestScanResponse
import com.altatix.client.response.TestUseCaseSighting
import com.altatix.testpilot.project.ProjectFolders
import com.altatix.testpilot.project.within
import com.altatix.testpilot.scenario.AppPage
import com.altatix.testpilot.scenario.AppSource
import com.altatix.testpilot.store.TestPilotStore
import com.altatix.testpilot.usecase.ExploreListener
import com.altatix.testpilot.usecase.FoundUseCase

internal const val RETAIN_SCANS = 10

/**
 * Web explores backed by the store and the project folders.
 */
class DefaultWebExplores(
    private val store: TestPilotStore,
    private val folders: ProjectFolders,
    private val source: AppSource?,
    private val listener: () -> ExploreListener
) : WebExplores {

    companion object

    /** The pages of the source within the project's path; empty when there are none or the lookup fails. */
    private suspend fun pages(owner: TestProjectResponse): List<AppPage> =
        runCatching { source?.within(owner.path)?.pages().orEmpty() }
            .getOrDefault(emptyList())

    /** Store a finished scan, prune old ones, and tell the listener about the outcome. */
    internal suspend fun keep(scan: TestScanResponse, told: Boolean) {
        // If the listener throws, nothing counts as pinned, so storing and pruning still go ahead.
        val pinned = runCatching { listener().pinned(scan.project) }.getOrNull().orEmpty()
        val forgotten = io {
            // putScan returns the scans it dropped beyond RETAIN_SCANS. Each one's explore folder
            // is deleted, and a failed delete is ignored. The same list is reported as forgotten.
            store.putScan(scan, retain = RETAIN_SCANS, pinned = pinned).onEach { old ->
                folders.explore(scan.project, old).toFile().deleteRecursively()
            }
        }
        // The scan is stored and pruned even when told is false; only the listener notice is
        // skipped.
        if (!told) return
        // The listener is fetched again here rather than reusing the one asked about pins.
        listener().ended(scan.project, scan.id, found(scan), forgotten)
    }

    /** The use cases a scan found, each with its sighting in this scan. */
    private fun found(scan: TestScanResponse): List<FoundUseCase> =
        (scan.coverage?.useCases ?: emptyList()).map { use ->
            FoundUseCase(
                key = use.key.ifEmpty { use.id },
                formerKeys = use.formerKeys,
                title = use.title,
                foundBy = use.foundBy,
                persona = use.persona,
                start = use.start,
                asked = use.asked,
                expected = use.expected,
                sighting = TestUseCaseSighting(
                    runId = scan.id,
                    flow = "web",
                    useCaseId = use.id,
                    foundAt = scan.startedAt,
                    title = use.title,
                    state = use.state,
                    verdict = use.verdict,
                    covered = use.covered
                )
            )
        }
}
