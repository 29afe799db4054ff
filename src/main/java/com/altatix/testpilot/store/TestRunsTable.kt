/*
 * Defines the test_runs table: one row per run, keyed by id, with its record held as text.
 */
package com.altatix.testpilot.store

import org.jetbrains.exposed.v1.core.Table

object TestRunsTable : Table("test_runs") {
  val id = varchar("id", 40)
  val caseId = varchar("case_id", 40).index()
  /**
   * Unlike case_id, this column has no index.
   */
  val project = varchar("project_id", 40)
  val startedAt = long("started_at")
  val value = text("value")

  override val primaryKey = PrimaryKey(id)
}
