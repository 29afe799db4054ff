/*
 * Keeps each project's register of use-case rows in the store and merges three kinds of input into
 * it: use cases found by explores, edits made by a person, and proposals drafted by a model. The
 * register is read back as a tree of use cases with their tests, or as a plan that goes to the
 * explores. ended and edit take the shared mutex, read every row, change copies and write back
 * only the rows they touched. tree and plan keep a per-call map of each explore's scan. All
 * blocking store calls go through io.
 */
package com.altatix.testpilot.usecase

import com.altatix.client.request.TestUseCaseChange
import com.altatix.client.request.TestUseCaseChatRequest
import com.altatix.client.request.TestUseCaseConfirmRequest
import com.altatix.client.request.TestUseCaseEditRequest
import com.altatix.client.response.TestCaseResponse
import com.altatix.client.response.TestScanResponse
import com.altatix.client.response.TestUseCaseAdded
import com.altatix.client.response.TestUseCaseChatResponse
import com.altatix.client.response.TestUseCaseCoverage
import com.altatix.client.response.TestUseCaseEdit
import com.altatix.client.response.TestUseCaseProposal
import com.altatix.client.response.TestUseCaseResponse
import com.altatix.client.response.TestUseCasesResponse
import com.altatix.notification.FailureReason
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import com.altatix.testpilot.TestPilotException
import com.altatix.testpilot.agent.TestPilotAgents
import com.altatix.testpilot.agent.drafter.UseCaseDraftRequest
import com.altatix.testpilot.explore.UseCasePlan
import com.altatix.testpilot.explore.WebExplores
import com.altatix.testpilot.knowledge.KnowledgeStore
import com.altatix.testpilot.project.ProjectFolders
import com.altatix.testpilot.project.Projects
import com.altatix.testpilot.project.within
import com.altatix.testpilot.scenario.AppSource
import com.altatix.testpilot.store.TestPilotStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The store-backed [UseCases].
 */
class DefaultUseCases(
    private val store: TestPilotStore,
    private val projects: Projects,
    private val folders: ProjectFolders,
    private val explores: WebExplores,
    private val source: AppSource? = null,
    private val notifier: Notifier = Notifier.NONE,
    private val agents: TestPilotAgents = TestPilotAgents.NONE,
    private val now: () -> Long = System::currentTimeMillis,
) : UseCases {

    /**
     * Serializes [ended] and [edit], which each read the rows and write them back.
     */
    private val changing = Mutex()

    /**
     * For each row this collects its pinned explore, plus the explore of its shown sighting when
     * the row is approved and not deleted. Null entries drop out, and the set merges duplicates,
     * so two rows pinned to "e1" yield {"e1"}.
     */
    override suspend fun pinned(project: String): Set<String> =
        io { store.useCases(project) }
            .flatMap { listOfNotNull(it.pinned, it.shown?.explore?.takeIf { _ -> it.approved && !it.deleted }) }
            .toSet()

    /**
     * Folds one explore's found use cases into the register, and drops the sightings and pins
     * of forgotten explores.
     */
    override suspend fun ended(
        project: String,
        explore: String,
        found: List<FoundUseCase>,
        forgotten: List<String>,
    ) = changing.withLock {
        // The map is mutable and keyed by current key, so a later found use in the same batch
        // matches against rows that earlier uses already created or updated.
        val rows = (io { store.useCases(project) }).associateBy { it.key }.toMutableMap()
        // Only keys recorded here are written back, so rows the batch did not touch keep their
        // stored updatedAt.
        val changed = mutableSetOf<String>()
        // One timestamp for the batch; new rows are offset by index to keep the found order.
        val at = now()
        // A use found by a person first matches the row whose key equals its sighting id.
        // Otherwise it matches the first row whose keys include the use's key or any of its former
        // keys.
        found.forEachIndexed { index, use ->
            val row = rows.values.firstOrNull { use.foundBy == "person" && it.key == use.sighting.id }
                ?: rows.values.firstOrNull { r -> r.keys.any { it == use.key || it in use.formerKeys } }
            // With no match a new row is created; with at=1000, the third found use (index 2) gets
            // createdAt 1002 and updatedAt 1000.
            val updated = if (row == null) {
                UseCaseRow(
                    project = project,
                    key = use.key,
                    title = use.title,
                    foundBy = use.foundBy,
                    persona = use.persona,
                    start = use.start,
                    asked = use.asked,
                    expected = use.expected,
                    sightings = listOf(use.sighting),
                    createdAt = at + index,
                    updatedAt = at,
                )
            } else {
                // The new sighting replaces any earlier sighting from the same explore, and the
                // rest are kept, newest first. sortedByDescending is stable and the new sighting
                // is placed first, so on an equal timestamp it still counts as freshest.
                val sightings = (listOf(use.sighting) + row.sightings.filter { it.explore != use.sighting.explore })
                    .sortedByDescending { it.at }
                // The newest sighting's words win; older ones only fill gaps.
                val freshest = sightings.first() == use.sighting
                // The key stays the same. asked takes any non-null new value whether or not the
                // sighting is freshest. formerKeys gathers old and new keys minus the current one:
                // row "a" with former ["b"], matched by use "c" with former ["a"], ends with
                // ["b","c"].
                row.copy(
                    title = if (freshest) use.title else row.title,
                    persona = (if (freshest) use.persona else null) ?: row.persona,
                    start = (if (freshest) use.start else null) ?: row.start,
                    expected = (if (freshest) use.expected else null) ?: row.expected,
                    asked = use.asked ?: row.asked,
                    formerKeys = (row.formerKeys + use.key + use.formerKeys).distinct() - row.key,
                    sightings = sightings,
                    updatedAt = at,
                )
            }
            // An updated row keeps its key, so this replaces its entry; a new row is entered under
            // the use's key.
            rows[updated.key] = updated
            changed += updated.key
        }
        // Drop the sightings and pins of explores that were forgotten.
        if (forgotten.isNotEmpty()) {
            // A row that loses all its sightings here is still kept, with an empty sighting list.
            for (row in rows.values.filter { a -> a.sightings.any { it.explore in forgotten } || a.pinned in forgotten }) {
                val remaining = row.sightings.filterNot { it.explore in forgotten }
                val pinned = row.pinned?.takeIf { it !in forgotten }
                rows[row.key] = row.copy(sightings = remaining, pinned = pinned, updatedAt = at)
                changed += row.key
            }
        }
        // When nothing was found and no row referred to a forgotten explore, the store is not
        // written.
        if (changed.isNotEmpty()) io { store.putUseCases(changed.map { rows.getValue(it) }) }
    }

    override suspend fun tree(project: String): TestUseCasesResponse {
        // Called before any read; its result is not used here.
        projects.get(project)
        val rows = io { store.useCases(project) }
        val cases = io { store.cases(project) }
        val latest = explores.last(project)?.id
        // Each explore's scan is read once.
        val scans = HashMap<String, TestScanResponse?>()
        // Deleted rows are kept apart: their own tests show as ghosts and the rows themselves are
        // listed as forgotten.
        val (deleted, kept) = rows.partition { it.deleted }
        // Every key, current or former, maps to its row; tests group under the owning row's key.
        val owner = rows.flatMap { row -> row.keys.map { it to row } }.toMap()
        // A test whose use case names a former key "b" of row "a" is grouped under "a". Unknown
        // keys stay as they are. A blank or null use case groups under null.
        val tests = cases.groupBy { it.definition.useCase?.takeIf(String::isNotBlank)?.let { owner[it]?.key ?: it } }
        // Test keys that no row owns and that were not deleted show as not in the scan.
        val goneKeys = deleted.map { it.key }.toSet()
        // The display name comes from the first such test's group, or the key when that test has
        // no group.
        val missing = tests.keys
            .filterNotNull()
            .filter { it !in owner && it !in goneKeys }
            .map { key ->
                TestUseCaseResponse(
                    key = key,
                    named = tests.getValue(key).first().definition.group ?: key,
                    foundBy = "qa",
                    state = NOT_IN_SCAN,
                )
            }
            .map { it.copy(tests = treeIds(tests, it.key)) }
        // Nodes of kept rows come first, in stored order, followed by the entries for keys that
        // are not in the scan.
        val nodes = kept.map { row -> node(row, treeCoverage(scans, project, row), treeIds(tests, row.key)) } + missing
        // Tests with no use case, plus the tests of deleted rows.
        val ghosts = treeIds(tests, null) + deleted.flatMap { treeIds(tests, it.key) }
        // Forgotten nodes carry no tests, because those tests are already counted among the
        // ghosts.
        val forgotten = deleted.map { node(it, treeCoverage(scans, project, it), emptyList()) }
        return TestUseCasesResponse(latest, nodes, ghosts, forgotten)
    }

    /**
     * Values from a person's edit override persona, start and asked. A row with no shown sighting
     * gets the ADDED state and counts as not covered.
     */
    private fun node(row: UseCaseRow, coverage: TestUseCaseCoverage?, tests: List<String>) = TestUseCaseResponse(
        key = row.key,
        named = row.named ?: row.title,
        persona = row.edit?.persona ?: row.persona,
        foundBy = row.foundBy,
        state = row.shown?.state ?: ADDED,
        verdict = row.shown?.verdict,
        approved = row.approved,
        deleted = row.deleted,
        covered = row.shown?.covered ?: false,
        similar = coverage?.similarTo ?: emptyList(),
        screens = coverage?.screens ?: emptyList(),
        start = row.edit?.start ?: row.start,
        asked = row.edit?.asked ?: row.asked,
        edit = row.edit,
        formerKeys = row.formerKeys,
        tests = tests,
        explore = row.shown?.explore,
        id = row.shown?.id,
        kind = row.shown?.kind,
        pinned = row.pinned,
        sightings = row.sightings,
    )

    override suspend fun edit(project: String, request: TestUseCaseEditRequest): TestUseCasesResponse {
        projects.get(project)
        // Reading, validating and writing all happen under the lock, so a concurrent ended cannot
        // interleave between the read and the write.
        changing.withLock {
        val rows = (io { store.useCases(project) }).associateBy { it.key }
        // Every change is checked before anything is applied; one bad change rejects the whole
        // request with 422 and nothing is written.
        val problems = request.changes.mapNotNull { problem(rows[it.key], it) }
        if (problems.isNotEmpty()) throw TestPilotException(422, problems.joinToString(" "))
        val at = now()
        // Changes to the same key are folded in request order, so a later change overrides the
        // fields it sets. getValue cannot miss because problem already rejected unknown keys.
        val changed = request.changes.groupBy { it.key }.map { (key, changes) ->
            changes.fold(rows.getValue(key)) { row, change -> applied(row, change) }.copy(updatedAt = at)
        }
        // Blank titles are dropped before indexing, so index counts only kept entries. An empty id
        // gives a key such as "added-1000-0". Entries whose key already names a row are then
        // dropped.
        val added = request.added.filter { it.title.isNotBlank() }.mapIndexed { index, use ->
            UseCaseRow(
                project = project,
                key = use.id.trim().ifEmpty { "added-$at-$index" },
                title = use.title.trim(),
                foundBy = "person",
                persona = use.persona?.trim()?.takeIf(String::isNotEmpty),
                start = use.start?.trim()?.takeIf(String::isNotEmpty),
                asked = use.notes?.trim()?.takeIf(String::isNotEmpty),
                approved = true,
                createdAt = at + index,
                updatedAt = at + index,
            )
        }.filter { it.key !in rows }
        // Changed and added rows go to the store in one call.
        io { store.putUseCases(changed + added) }
        }
        // The tree is built after the lock is released.
        return tree(project)
    }

    /** Why one change cannot be applied, or null when it can. */
    private fun problem(row: UseCaseRow?, change: TestUseCaseChange): String? = when {
        row == null -> "There is no use case ${change.key}."
        // A pin must name an explore that has a sighting on this row; a blank pin is not checked.
        !change.pinned.isNullOrBlank() && row.sightings.none { it.explore == change.pinned } ->
            "No explore ${change.pinned} saw “${row.title}”."
        else -> null
    }

    /**
     * A null or blank field keeps the old value, so a change can set named, edit or pinned but
     * cannot clear them.
     */
    private fun applied(row: UseCaseRow, change: TestUseCaseChange): UseCaseRow = row.copy(
        named = change.title?.trim()?.takeIf(String::isNotEmpty) ?: row.named,
        approved = change.approved ?: row.approved,
        deleted = change.deleted ?: row.deleted,
        edit = change.edit?.let(::cleaned) ?: row.edit,
        pinned = change.pinned?.trim()?.takeIf(String::isNotEmpty) ?: row.pinned,
    )

    /**
     * Trims the edit's text, drops blank values and tidies the drawn flow.
     */
    private fun cleaned(edit: TestUseCaseEdit): TestUseCaseEdit? {
        val persona = edit.persona?.trim()?.takeIf(String::isNotEmpty)
        val start = edit.start?.trim()?.takeIf(String::isNotEmpty)
        val asked = edit.asked?.trim()?.takeIf(String::isNotEmpty)
        // Added entries with blank paths and links from a node to itself are removed. Only the
        // first link per from→to pair is kept, and blank labels become null. The flow is dropped
        // when it reports itself empty.
        val flow = edit.flow?.let { wanted ->
            wanted.copy(
                added = wanted.added.filter { it.path.isNotBlank() },
                links = wanted.links
                    .filter { it.from != it.to }
                    .distinctBy { it.from to it.to }
                    .map { it.copy(label = it.label?.trim()?.takeIf(String::isNotEmpty)) },
            ).takeIf { !it.empty }
        }
        // When every part is empty the result is null, and applied then keeps the row's earlier
        // edit.
        return TestUseCaseEdit(persona, start, asked, flow)
            .takeIf { persona != null || start != null || asked != null || flow != null }
    }

    override suspend fun chat(project: String, request: TestUseCaseChatRequest): TestUseCaseChatResponse {
        val owner = projects.get(project)
        // No drafter means the model is off, and the request fails with 503 before any other work
        // is done.
        val drafter = agents.useCaseDrafter()
            ?: throw TestPilotException(503, "Adding use cases needs a model: turn on AI in Settings.")
        val asked = request.messages.lastOrNull()
        // The last message is the request; it must come from the person and have text, otherwise
        // 400.
        if (asked == null || asked.role != "person" || asked.text.isBlank()) {
            throw TestPilotException(400, "Say what someone should be able to do.")
        }
        // Knowledge and pages are optional; a failure to read either leaves it out.
        val knowledge = runCatching { KnowledgeStore(folders.explores(project)).latest(owner.root) }.getOrNull()
        // A missing source or a failed read both give an empty page list.
        val pages = runCatching { source?.within(owner.path)?.pages() }.getOrNull().orEmpty()
        // The earlier turns of the conversation, newest last.
        val conversation = request.messages.dropLast(1).takeLast(MAX_CHAT)
            .map { "${if (it.role == "person") "Person" else "You"}: ${it.text}" }
        // The notification opens before the drafter runs, and every outcome closes it.
        // Cancellation and interruption are caught before Throwable so they are reported as
        // cancelled, not failed, and every exception is rethrown.
        val running = notifier.begin(Work("test-usecase-draft", "Use cases drafted", owner.root))
        val drafts = try {
            drafter.run(UseCaseDraftRequest(words = asked.text, knowledge = knowledge, pages = pages, conversation = conversation))
                .also { running.done("${it.drafts.size} use cases proposed") }
        } catch (cancelled: CancellationException) {
            running.cancelled(); throw cancelled
        } catch (interrupted: InterruptedException) {
            running.cancelled(); throw interrupted
        } catch (failed: Throwable) {
            running.failed(FailureReason.of(failed))
            throw failed
        }
        // A blank expected becomes null, and repeated similar keys are removed.
        val proposals = drafts.drafts.map {
            TestUseCaseProposal(it.title, it.persona, it.start, it.expected.takeUnless { w -> w.isBlank() }, it.similar.map { s -> s.key }.distinct(), it.notInCode)
        }
        return TestUseCaseChatResponse(drafts.reply, proposals)
    }

    /**
     * Handed straight to the explores.
     */
    override suspend fun confirm(project: String, request: TestUseCaseConfirmRequest): TestScanResponse =
        explores.confirm(project, request)

    override suspend fun plan(project: String): TestScanResponse {
        projects.get(project)
        // Only approved, non-deleted rows are planned; with none the request fails with 409.
        val chosen = io { store.useCases(project) }.filter { it.approved && !it.deleted }
        if (chosen.isEmpty()) throw TestPilotException(409, "No use case is green-lit: tick at least one, or add your own.")
        // A linked map keeps explores in the order their first row appears.
        val walked = linkedMapOf<String, MutableList<TestUseCaseCoverage>>()
        val added = mutableListOf<TestUseCaseAdded>()
        // Each explore's scan is read once.
        val scans = HashMap<String, TestScanResponse?>()
        // Rows seen in a web explore's coverage join that explore's walk; the rest are sent as added.
        for (row in chosen) {
            // Only a shown web sighting can join an explore's walk; any other row is sent as
            // added.
            val sighting = row.shown?.takeIf { it.kind == "web" }
            if (sighting == null) { added += planned(row); continue }
            val explore = sighting.explore
            // A scan that fails to load counts as null, so its rows fall back to added.
            val scan = scans.getOrPut(explore) { runCatching { explores.get(project, explore) }.getOrNull() }
            val seen = scan?.coverage?.useCases?.firstOrNull { it.id == sighting.id }
            // The walked coverage takes the row's key and prefers the person's values: named falls
            // back to the scan title, and asked tries the edit, then the scan, then the row.
            if (seen == null) added += planned(row)
            else walked.getOrPut(explore) { mutableListOf() } += seen.copy(
                key = row.key,
                named = row.named ?: seen.title,
                persona = row.edit?.persona ?: seen.persona,
                start = row.edit?.start ?: seen.start,
                asked = row.edit?.asked ?: seen.asked ?: row.asked,
            )
        }
        // Flows drawn in edits, by row key.
        val flows = chosen.mapNotNull { row -> row.edit?.flow?.let { row.key to it } }.toMap()
        // Flows exist only for rows whose edit drew one.
        return explores.planUseCases(project, UseCasePlan(walked, added, flows))
    }

    /**
     * When there is neither an edited nor a found asked, the row's expected text stands in for
     * asked.
     */
    private fun planned(row: UseCaseRow) = TestUseCaseAdded(
        key = row.key,
        named = row.named ?: row.title,
        persona = row.edit?.persona ?: row.persona,
        asked = row.edit?.asked ?: row.asked ?: row.expected,
        start = row.edit?.start ?: row.start,
    )

    // Blocking store work runs on the IO dispatcher and is interrupted on cancellation.
    private suspend fun <T> io(block: () -> T): T = runInterruptible(Dispatchers.IO) { block() }

    /** The coverage of a row's shown web sighting in its explore's scan, or null. */
    private suspend fun treeCoverage(
        scans: HashMap<String, TestScanResponse?>,
        project: String,
        row: UseCaseRow,
    ): TestUseCaseCoverage? {
        // Only web sightings have coverage in a scan; any other row gives null.
        val shown = row.shown?.takeIf { it.kind == "web" } ?: return null
        val explore = shown.explore
        val scan = scans.getOrPut(explore) { runCatching { explores.get(project, explore) }.getOrNull() }
        return scan?.coverage?.useCases?.firstOrNull { it.id == shown.id }
    }

    /**
     * A null key returns the tests that have no use case.
     */
    private fun treeIds(tests: Map<String?, List<TestCaseResponse>>, key: String?): List<String> =
        tests[key].orEmpty().map { it.id }

    companion object {
        /**
         * State of a row that has no shown sighting.
         */
        const val ADDED = "added"

        /**
         * State of a test key that no row owns.
         */
        const val NOT_IN_SCAN = "not-in-scan"

        /**
         * How many earlier turns go to the drafter: with 25 messages, 24 remain after dropping the
         * request and the last 20 are sent.
         */
        const val MAX_CHAT = 20
    }
}
