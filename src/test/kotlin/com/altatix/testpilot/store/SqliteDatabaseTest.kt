package com.altatix.testpilot.store

import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll

class SqliteDatabaseTest {
    /**
     * A one-column table, the only table in the schema.
     */
    private object Notes : Table("notes") {
        val text = text("text")
    }

    private val file = Files.createTempDirectory("sqlite").resolve("a.db")

    /** Opens the file at [version], adds a note and says how many notes there are and which version the file holds. */
    private fun openAndAdd(version: Int, wipe: Boolean): Pair<Long, Int?> =
        SqliteDatabase.open(file, SqliteDatabase.Schema(version, listOf(Notes), wipe)).use { db ->
            db.write { Notes.insert { it[text] = "note" } }
            db.read { Notes.selectAll().count() to exec("PRAGMA user_version") { it.next(); it.getInt(1) } }
        }

    @Test
    fun `a schema version change wipes the tables only when asked`() {
        // On a new file: one note, version 1.
        assertEquals(1L to 1, openAndAdd(1, wipe = true))
        // The same version does not wipe, even with wipe set: two notes.
        assertEquals(2L to 1, openAndAdd(1, wipe = true))
        // A new version with wipe off keeps the rows and stores version 2: three notes.
        assertEquals(3L to 2, openAndAdd(2, wipe = false))
        // A new version with wipe on drops the old rows before the insert: one note, version 3.
        assertEquals(1L to 3, openAndAdd(3, wipe = true))
    }
}
