/*
 * Keeps test-pilot data in memory. Projects, scans, API explores and cases sit in concurrent maps
 * keyed by their id. Setups, secrets and use cases are keyed by project, and runs sit in a
 * concurrent queue. Each list read scans every entry, filters by project or case and sorts. Each
 * put of a scan, API explore or run trims that project's or case's entries to the newest `keep`.
 * Deleting a project removes its cases and their runs, use cases, scans, explores, secrets and
 * setup, then the project itself.
 */
package com.altatix.testpilot.store

import com.altatix.client.response.TestApiExploreResponse
import com.altatix.client.response.TestCaseResponse
import com.altatix.client.response.TestProjectResponse
import com.altatix.client.response.TestRunResponse
import com.altatix.client.response.TestScanResponse
import com.altatix.client.response.TestSetupResponse
import com.altatix.testpilot.usecase.UseCaseRow
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

internal class MemoryTestPilotStore : TestPilotStore {
    private val projects = ConcurrentHashMap<String, TestProjectResponse>()
    private val setups = ConcurrentHashMap<String, TestSetupResponse>()
    private val secrets = ConcurrentHashMap<String, Map<String, String>>()
    private val scans = ConcurrentHashMap<String, TestScanResponse>()
    private val apiExplores = ConcurrentHashMap<String, TestApiExploreResponse>()
    private val useCases = ConcurrentHashMap<String, Map<String, UseCaseRow>>()
    private val cases = ConcurrentHashMap<String, TestCaseResponse>()
    private val runs = ConcurrentLinkedQueue<TestRunResponse>()

    override fun projects(root: String): List<TestProjectResponse> =
        projects.values.filter { it.root == root }.sortedWith(compareBy({ it.createdAt }, { it.id }))

    override fun project(id: String): TestProjectResponse? =
        projects[id]

    override fun putProject(project: TestProjectResponse) {
        // On a repeat put, only name, path and updatedAt come from the new value; every other
        // field, such as root and createdAt, keeps its first stored value.
        projects.compute(project.id) { _, old ->
            if (old == null) return@compute project
            old.copy(
                name = project.name,
                path = project.path,
                updatedAt = project.updatedAt
            )
        }
    }

    override fun deleteProject(id: String) {
        // Goes through deleteCase so each case's runs go too; filter builds a separate list, so
        // removing from `cases` inside forEach does not disturb the iteration.
        cases.values.filter { it.project == id }.forEach { deleteCase(it.id) }
        useCases.remove(id)
        scans.values.removeIf { it.project == id }
        apiExplores.values.removeIf { it.project == id }
        secrets.remove(id)
        setups.remove(id)
        projects.remove(id)
    }

    override fun setup(project: String): TestSetupResponse? =
        setups[project]

    override fun putSetup(setup: TestSetupResponse) {
        // A setup for a project not yet stored is silently dropped, so putProject must come first.
        if (projects.containsKey(setup.project)) {
            setups[setup.project] = setup
        }
    }

    override fun secrets(project: String): Map<String, String> =
        secrets[project] ?: emptyMap()

    override fun putSecrets(project: String, secrets: Map<String, String>) {
        this.secrets[project] = secrets
    }

    override fun scans(project: String): List<TestScanResponse> =
        scans.values.filter { it.project == project }
        .sortedWith(compareByDescending<TestScanResponse> { it.startedAt }.thenByDescending { it.id })

    override fun scan(id: String): TestScanResponse? =
        scans[id]

    override fun putScan(scan: TestScanResponse, keep: Int, pinned: Set<String>): List<String> {
        scans[scan.id] = scan
        // The list is newest first, and pinned scans still count toward `keep`. For example, with
        // keep = 2, scans started at t3, t2 and t1 and the t1 scan pinned, drop leaves only t1,
        // the filter removes it, and nothing is deleted. With keep = 0, even the scan just added
        // is removed unless pinned.
        val old = scans(scan.project)
            .drop(keep)
            .map { it.id }
            .filter { it !in pinned }
        old.forEach(scans::remove)
        return old
    }

    override fun apiExplores(project: String): List<TestApiExploreResponse> =
        apiExplores.values.filter { it.project == project }
            .sortedWith(compareByDescending<TestApiExploreResponse> { it.startedAt }.thenByDescending { it.id })

    override fun apiExplore(id: String): TestApiExploreResponse? =
        apiExplores[id]

    override fun putApiExplore(
        explore: TestApiExploreResponse,
        keep: Int,
        pinned: Set<String>
    ): List<String> {
        apiExplores[explore.id] = explore
        // Same trimming as putScan; the returned ids are the explores actually removed.
        val old = apiExplores(explore.project)
            .drop(keep)
            .map { it.id }
            .filter { it !in pinned }
        old.forEach(apiExplores::remove)
        return old
    }

    override fun useCases(project: String): List<UseCaseRow> =
        (useCases[project] ?: emptyMap()).values.sortedWith(compareBy({ it.createdAt }, { it.key }))

    override fun putUseCases(rows: List<UseCaseRow>) {
        rows.groupBy { it.project }.forEach { (project, kept) ->
            val byKey = kept.associateBy { it.key }
            // Stored rows with keys not in this call are kept. Rows with matching keys are
            // replaced, because the right-hand map wins in `+`.
            useCases.merge(project, byKey) { old, new -> old + new }
        }
    }

    override fun cases(project: String): List<TestCaseResponse> =
        cases.values.filter { it.project == project }.sortedWith(compareBy({ it.createdAt }, { it.id }))

    override fun case(id: String): TestCaseResponse? =
        cases[id]

    override fun putCase(case: TestCaseResponse) {
        // The stored case always has lastRun cleared, whatever the caller passed.
        cases[case.id] = case.copy(lastRun = null)
    }

    override fun deleteCase(id: String) {
        cases.remove(id)
        runs.removeIf { it.caseId == id }
    }

    override fun runs(caseId: String, limit: Int): List<TestRunResponse> =
        newest(caseId).take(limit)

    override fun putRun(run: TestRunResponse, keep: Int) {
        // A run must have a caseId, because trimming is done per case; one without is refused
        // before anything changes.
        val requiredCaseId = requireNotNull(run.caseId)
        // Removing any run with the same id first means a re-put replaces the old entry instead of
        // adding a duplicate.
        runs.removeIf { it.id == run.id }
        runs.add(run)
        val old = newest(requiredCaseId)
            .drop(keep)
            .map { it.id }
            .toSet()
        runs.removeIf { it.id in old }
    }

    /**
     * Newest start time comes first, and ties are broken by the larger id, so trimming is
     * deterministic.
     */
    private fun newest(caseId: String): List<TestRunResponse> =
        runs.filter { it.caseId == caseId }
            .sortedWith(compareByDescending<TestRunResponse> { it.startedAt }.thenByDescending { it.id })

}
