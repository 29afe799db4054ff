/*
 * Persists test projects, per-project secrets, web and API explorations, use cases, test cases and
 * their runs in one SQLite database through Exposed, doing every read inside db.read and every
 * change inside db.write. Most entities are written with Json.write into a value column and read
 * back with Json.read, while the side columns serve only for filtering and ordering. Projects are
 * the exception: they are mapped column by column, and their setup lives as JSON in its own column
 * of the project row. Deleting a project or a case first removes the rows that refer to it. After
 * each save, explorations and runs are pruned newest-first to a count the caller gives.
 */
package com.altatix.testpilot.store

import com.altatix.client.Json
import com.altatix.client.response.TestApiExploreResponse
import com.altatix.client.response.TestCaseResponse
import com.altatix.client.response.TestProjectResponse
import com.altatix.client.response.TestRunResponse
import com.altatix.client.response.TestScanResponse
import com.altatix.client.response.TestSetupResponse
import com.altatix.sqlite.SqliteDatabase
import com.altatix.testpilot.usecase.UseCaseRow
import java.nio.file.Path
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update
import org.jetbrains.exposed.v1.jdbc.upsert

/**
 * SQLite-backed [TestPilotStore]. Most entities keep their serialized value in a `value` column,
 * with structured columns alongside for queries.
 */
class SqliteTestPilotStore private constructor(
    private val db: SqliteDatabase,
) : TestPilotStore {
    // ---- Projects.
    override fun projects(root: String): List<TestProjectResponse> = db.read {
        // Sorting by createdAt and then id gives projects created in the same instant a stable
        // order.
        TestProjectsTable.selectAll().where { TestProjectsTable.root eq root }
            .orderBy(TestProjectsTable.createdAt).orderBy(TestProjectsTable.id).map { it.project() }
    }

    override fun project(id: String): TestProjectResponse? = db.read {
        // singleOrNull yields null when no row matches, and also when more than one does.
        TestProjectsTable.selectAll().where { TestProjectsTable.id eq id }.singleOrNull()?.project()
    }

    /**
     * The setup column is not read here; setup() fetches it separately.
     */
    private fun ResultRow.project() = TestProjectResponse(
        id = this[TestProjectsTable.id],
        root = this[TestProjectsTable.root],
        name = this[TestProjectsTable.name],
        path = this[TestProjectsTable.path],
        createdAt = this[TestProjectsTable.createdAt],
        updatedAt = this[TestProjectsTable.updatedAt],
    )

    override fun putProject(project: TestProjectResponse): Unit = db.write {
        // The existence check picks between update and insert, so a resave never touches id, root,
        // createdAt or the setup column, and a project keeps its original root and creation time.
        val exists = TestProjectsTable.select(TestProjectsTable.id).where { TestProjectsTable.id eq project.id }.any()
        if (exists) {
            TestProjectsTable.update({ TestProjectsTable.id eq project.id }) {
                it[name] = project.name
                it[path] = project.path
                it[updatedAt] = project.updatedAt
            }
        } else {
            TestProjectsTable.insert {
                it[id] = project.id
                it[root] = project.root
                it[name] = project.name
                it[path] = project.path
                it[createdAt] = project.createdAt
                it[updatedAt] = project.updatedAt
            }
        }
    }

    /**
     * The dependent rows in all five child tables go first, and the project row last, so no run,
     * case, use case, exploration or secret is left pointing at a removed project.
     */
    override fun deleteProject(id: String) {
        db.write {
            TestRunsTable.deleteWhere { TestRunsTable.project eq id }
            TestCasesTable.deleteWhere { TestCasesTable.project eq id }
            TestUseCasesTable.deleteWhere { TestUseCasesTable.project eq id }
            TestExploresTable.deleteWhere { TestExploresTable.project eq id }
            TestSecretsTable.deleteWhere { TestSecretsTable.project eq id }
            TestProjectsTable.deleteWhere { TestProjectsTable.id eq id }
        }
    }

    // ---- Setup.
    override fun setup(project: String): TestSetupResponse? = db.read {
        // Null comes back both when the project row is missing and when its setup column holds
        // null.
        TestProjectsTable.select(TestProjectsTable.setup).where { TestProjectsTable.id eq project }
            .singleOrNull()?.get(TestProjectsTable.setup)?.let { Json.read<TestSetupResponse>(it) }
    }

    override fun putSetup(setup: TestSetupResponse): Unit = db.write {
        // This is only an update, so the project row must already exist through putProject; for an
        // unknown project no row changes and the setup is not saved.
        TestProjectsTable.update({ TestProjectsTable.id eq setup.project }) { it[TestProjectsTable.setup] = Json.write(setup) }
    }

    // ---- Secrets.
    override fun secrets(project: String): Map<String, String> = db.read {
        // If two rows share a target, associate keeps the one read last.
        TestSecretsTable.selectAll().where { TestSecretsTable.project eq project }
            .associate { it[TestSecretsTable.target] to it[TestSecretsTable.secret] }
    }

    override fun putSecrets(project: String, secrets: Map<String, String>) {
        db.write {
            // The whole set is replaced: old rows are deleted before the new ones are inserted, so
            // an empty map leaves the project with no secrets.
            TestSecretsTable.deleteWhere { TestSecretsTable.project eq project }
            secrets.forEach { (target, secret) ->
                TestSecretsTable.insert {
                    it[TestSecretsTable.project] = project
                    it[TestSecretsTable.target] = target
                    it[TestSecretsTable.secret] = secret
                }
            }
        }
    }

    // ---- Exploration — web scans and API explorations share one table, told apart by kind;
    // each kind is pruned on its own.
    override fun scans(project: String): List<TestScanResponse> = explores(project, "web").map { Json.read<TestScanResponse>(it) }
    /**
     * The kind filter makes a lookup of an API exploration's id through scan return null, and the
     * same holds the other way round for apiExplore.
     */
    override fun scan(id: String): TestScanResponse? = explore(id, "web")?.let { Json.read<TestScanResponse>(it) }
    override fun putScan(scan: TestScanResponse, keep: Int, pinned: Set<String>): List<String> =
        putExplore(scan.id, scan.project, "web", scan.target, scan.startedAt, Json.write(scan), keep, pinned)

    override fun apiExplores(project: String): List<TestApiExploreResponse> = explores(project, "api").map { Json.read<TestApiExploreResponse>(it) }
    override fun apiExplore(id: String): TestApiExploreResponse? = explore(id, "api")?.let { Json.read<TestApiExploreResponse>(it) }
    override fun putApiExplore(explore: TestApiExploreResponse, keep: Int, pinned: Set<String>): List<String> =
        putExplore(explore.id, explore.project, "api", explore.target, explore.startedAt, Json.write(explore), keep, pinned)

    /** The saved explorations of one kind, newest first. */
    private fun explores(project: String, kind: String): List<String> = db.read {
        TestExploresTable.select(TestExploresTable.value)
            .where { (TestExploresTable.project eq project) and (TestExploresTable.kind eq kind) }
            .orderBy(TestExploresTable.startedAt, SortOrder.DESC).orderBy(TestExploresTable.id, SortOrder.DESC)
            .map { it[TestExploresTable.value] }
    }

    /** The exploration with the given id, only when it is of the [kind] it is asked for. */
    private fun explore(id: String, kind: String): String? = db.read {
        TestExploresTable.select(TestExploresTable.value)
            .where { (TestExploresTable.id eq id) and (TestExploresTable.kind eq kind) }
            .singleOrNull()?.get(TestExploresTable.value)
    }

    /**
     * Store an exploration and prune its kind to [keep]. `upsert` overwrites by id. Returns the ids
     * of the pruned records.
     */
    private fun putExplore(
        id: String,
        project: String,
        kind: String,
        target: String?,
        startedAt: Long,
        value: String,
        keep: Int,
        pinned: Set<String>,
    ): List<String> = db.write {
        // A second save with the same id overwrites that record's project, kind, target, startedAt
        // and value.
        TestExploresTable.upsert {
            it[TestExploresTable.id] = id
            it[TestExploresTable.project] = project
            it[TestExploresTable.kind] = kind
            it[TestExploresTable.target] = target
            it[TestExploresTable.startedAt] = startedAt
            it[TestExploresTable.value] = value
        }
        // Prune to the project's last [keep] of this kind, sparing the [pinned] ids.
        val excess = TestExploresTable.select(TestExploresTable.id)
            .where { (TestExploresTable.project eq project) and (TestExploresTable.kind eq kind) }
            .orderBy(TestExploresTable.startedAt, SortOrder.DESC).orderBy(TestExploresTable.id, SortOrder.DESC)
            .drop(keep).map { it[TestExploresTable.id] }.filterNot { it in pinned }
        // For example, with keep = 3, records A to E ordered newest first and pinned = {D}, drop
        // leaves D and E, the filter removes D, and only E is deleted. Pinned records beyond the
        // window therefore survive, so a kind can hold more than keep. The record just saved is
        // pruned too if keep newer ones exist, and a negative keep makes drop throw
        // IllegalArgumentException.
        if (excess.isNotEmpty()) TestExploresTable.deleteWhere { TestExploresTable.id inList excess }
        // The returned ids are exactly the deleted ones, in newest-first order.
        excess
    }

    // ---- Use cases.
    override fun useCases(project: String): List<UseCaseRow> = db.read {
        // Rows are decoded from their JSON value, and rows flagged deleted are returned as well,
        // since nothing filters on that column.
        TestUseCasesTable.selectAll().where { TestUseCasesTable.project eq project }
            .orderBy(TestUseCasesTable.createdAt).orderBy(TestUseCasesTable.key)
            .map { Json.read<UseCaseRow>(it[TestUseCasesTable.value]) }
    }

    override fun putUseCases(rows: List<UseCaseRow>) {
        db.write {
            rows.forEach { row ->
                TestUseCasesTable.upsert {
                    it[TestUseCasesTable.project] = row.project
                    it[TestUseCasesTable.key] = row.key
                    // The title column holds the named value when it is set and the plain title
                    // otherwise, while the JSON value keeps both.
                    it[TestUseCasesTable.title] = row.named ?: row.title
                    it[TestUseCasesTable.approved] = row.approved
                    it[TestUseCasesTable.deleted] = row.deleted
                    it[TestUseCasesTable.createdAt] = row.createdAt
                    it[TestUseCasesTable.updatedAt] = row.updatedAt
                    it[TestUseCasesTable.value] = Json.write(row)
                }
            }
        }
    }

    // ---- Cases.
    override fun cases(project: String): List<TestCaseResponse> = db.read {
        TestCasesTable.selectAll().where { TestCasesTable.project eq project }
            .orderBy(TestCasesTable.createdAt).orderBy(TestCasesTable.id)
            .map { Json.read<TestCaseResponse>(it[TestCasesTable.value]) }
    }

    override fun case(id: String): TestCaseResponse? = db.read {
        TestCasesTable.selectAll().where { TestCasesTable.id eq id }.singleOrNull()?.let { Json.read<TestCaseResponse>(it[TestCasesTable.value]) }
    }

    override fun putCase(case: TestCaseResponse) {
        // The stored value leaves the last run out.
        val stored = case.copy(lastRun = null)
        db.write {
            TestCasesTable.upsert {
                it[TestCasesTable.id] = stored.id
                it[TestCasesTable.project] = stored.project
                // A null or blank use case name is stored as null.
                it[TestCasesTable.useCase] = stored.definition.useCase?.takeIf { name -> name.isNotBlank() }
                it[TestCasesTable.createdAt] = stored.createdAt
                it[TestCasesTable.updatedAt] = stored.updatedAt
                it[TestCasesTable.value] = Json.write(stored)
            }
        }
    }

    override fun deleteCase(id: String) {
        db.write {
            // The case's runs are removed before the case row itself.
            TestRunsTable.deleteWhere { TestRunsTable.caseId eq id }
            TestCasesTable.deleteWhere { TestCasesTable.id eq id }
        }
    }

    // ---- Runs.
    override fun runs(caseId: String, limit: Int): List<TestRunResponse> = db.read {
        // Runs come back newest first, with ties on startedAt broken by descending id, and at most
        // limit of them.
        TestRunsTable.selectAll().where { TestRunsTable.caseId eq caseId }
            .orderBy(TestRunsTable.startedAt, SortOrder.DESC).orderBy(TestRunsTable.id, SortOrder.DESC).limit(limit)
            .map { Json.read<TestRunResponse>(it[TestRunsTable.value]) }
    }

    override fun putRun(run: TestRunResponse, keep: Int) {
        db.write {
            // A run without a caseId throws IllegalArgumentException here, before anything is
            // written.
            val caseId = requireNotNull(run.caseId) { "Only a saved case's run is kept." }
            TestRunsTable.upsert {
                it[TestRunsTable.id] = run.id
                it[TestRunsTable.caseId] = caseId
                it[TestRunsTable.project] = run.project
                it[TestRunsTable.startedAt] = run.startedAt
                it[TestRunsTable.value] = Json.write(run)
            }
            // Prune to the case's last [keep] runs.
            val excess = TestRunsTable.select(TestRunsTable.id).where { TestRunsTable.caseId eq caseId }
                .orderBy(TestRunsTable.startedAt, SortOrder.DESC).orderBy(TestRunsTable.id, SortOrder.DESC)
                .drop(keep).map { it[TestRunsTable.id] }
            // For example, with keep = 2 and runs started at 10, 20 and 30, drop leaves the run at
            // 10, which is then deleted. A negative keep makes drop throw
            // IllegalArgumentException.
            if (excess.isNotEmpty()) TestRunsTable.deleteWhere { (TestRunsTable.caseId eq caseId) and (TestRunsTable.id inList excess) }
        }
    }

    /**
     * Closing the store closes the underlying database, after which no call above should be made.
     */
    override fun close() = db.close()

    /**
     * Because the constructor is private, open is the only way to obtain a store; it places the
     * database file testpilot.db directly under dataDir and registers all six tables with the
     * schema.
     */
    companion object {
        /** Open the SQLite testpilot store under [dataDir]. */
        fun open(dataDir: Path): SqliteTestPilotStore =
            SqliteTestPilotStore(
                SqliteDatabase.open(
                    path = dataDir.resolve("testpilot.db"),
                    schema = SqliteDatabase.Schema(
                        version = SCHEMA_VERSION,
                        tables = listOf(
                            TestProjectsTable, TestSecretsTable, TestExploresTable,
                            TestUseCasesTable, TestCasesTable, TestRunsTable,
                        ),
                        wipe = true,
                    ),
                ),
            )

        private const val SCHEMA_VERSION = 4
    }
}
