// Replacement for the maker's com.altatix.sqlite.SqliteDatabase: written from this project's callers.
package com.altatix.sqlite

import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.core.statements.StatementType
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.transactions.TransactionManager
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

/**
 * A SQLite file used through Exposed: its tables are made on open, and each [read] or [write] is one
 * transaction.
 */
class SqliteDatabase private constructor(private val db: Database) : AutoCloseable {

    /**
     * The tables a database holds at a [version]. When the file holds another version and [wipe] is
     * set, its tables are dropped and made anew; the version is kept in SQLite's `user_version`.
     */
    data class Schema(val version: Int, val tables: List<Table>, val wipe: Boolean)

    /** Runs [block] in a transaction meant for reading and returns what it gives. */
    fun <T> read(block: JdbcTransaction.() -> T): T =
        transaction(db, Connection.TRANSACTION_SERIALIZABLE) { block() }

    /** Runs [block] in a transaction that is committed when it returns and rolled back when it throws. */
    fun <T> write(block: JdbcTransaction.() -> T): T =
        transaction(db, Connection.TRANSACTION_SERIALIZABLE) { block() }

    /** Forgets the database; later calls fail. */
    override fun close() = TransactionManager.closeAndUnregister(db)

    companion object {
        /** Opens (or makes) the SQLite file at [path] and brings its tables to [schema]. */
        fun open(path: Path, schema: Schema): SqliteDatabase {
            path.toAbsolutePath().parent?.let { Files.createDirectories(it) }
            // A writer waits up to 5 s for another one instead of failing at once.
            val db = Database.connect("jdbc:sqlite:${path.toAbsolutePath()}?busy_timeout=5000", driver = "org.sqlite.JDBC")
            val opened = SqliteDatabase(db)
            opened.write {
                val tables = schema.tables.toTypedArray()
                val version = exec("PRAGMA user_version") { it.next(); it.getInt(1) } ?: 0
                if (version != schema.version && schema.wipe) SchemaUtils.drop(*tables)
                SchemaUtils.create(*tables)
                // A pragma takes no bound parameters; the version is an Int, never text from outside.
                if (version != schema.version) exec("PRAGMA user_version = ${schema.version}", explicitStatementType = StatementType.OTHER)
            }
            return opened
        }
    }
}
