/*
 * Writes a project, cases and runs through SqliteTestPilotStore, closes it, then opens the same
 * folder again to check that what comes back depends only on the file. The helpers build cases and
 * runs whose ids, owners and times the assertions trace.
 */
package com.altatix.testpilot.store

import com.altatix.client.request.TestCaseRequest
import com.altatix.client.request.TestStepRequest
import com.altatix.client.response.TestCaseResponse
import com.altatix.client.response.TestProjectResponse
import com.altatix.client.response.TestRunResponse
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SqliteTestPilotStoreTest {
    /**
     * Both opens use this folder, so the second reads the file the first wrote.
     */
    private val dir = Files.createTempDirectory("store")

    /**
     * createdAt and updatedAt are both set to at, and the definition has one GET step.
     */
    private fun case(id: String, project: String, at: Long) = TestCaseResponse(
        id = id, project = project, createdAt = at, updatedAt = at,
        definition = TestCaseRequest(title = "Case $id", steps = listOf(TestStepRequest("list", "GET", "/items"))),
    )

    /**
     * Each run lasts one unit of time, belongs to project p1 and has passed.
     */
    private fun run(id: String, caseId: String, at: Long) =
        TestRunResponse(id, caseId, "p1", "Case $caseId", "http://127.0.0.1:1", "passed", at, at + 1, null, emptyList(), 1)

    @Test
    fun `keeps a project's cases and runs in the SQLite file`() {
        SqliteTestPilotStore.open(dir).use { store ->
            store.putProject(TestProjectResponse("p1", dir.toString(), "One", "", 1, 1))
            // c1 is put with a lastRun, yet after reopening it equals a case built without one, so
            // that run is not given back with the case.
            store.putCase(case("c1", "p1", 1).copy(lastRun = run("r0", "c1", 0)))
            store.putCase(case("c2", "p1", 2))
            // c3 sits in project p2 and must not show up among p1's cases.
            store.putCase(case("c3", "p2", 3))
            (1L..4L).forEach { store.putRun(run("r$it", "c1", it * 10), keep = 3) }
        }
        // Opened anew, the file gives everything back.
        SqliteTestPilotStore.open(dir).use { store ->
            assertEquals(case("c1", "p1", 1), store.case("c1"))
            // Listed in the order they were put, which is also their createdAt order.
            assertEquals(listOf("c1", "c2"), store.cases("p1").map { it.id })
            // Four runs at 10, 20, 30 and 40 with keep 3 leave r2 to r4, newest first.
            assertEquals(listOf("r4", "r3", "r2"), store.runs("c1", 10).map { it.id })
            // The limit keeps only the newest run.
            assertEquals(listOf("r4"), store.runs("c1", 1).map { it.id })

            // Deleting the case also removes its runs.
            store.deleteCase("c1")
            assertNull(store.case("c1"))
            assertTrue(store.runs("c1", 10).isEmpty())
            assertEquals(listOf("c2"), store.cases("p1").map { it.id })
        }
    }
}
