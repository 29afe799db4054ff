/*
 * Defines the test_cases table: one row per test case, keyed by id, with its record held as text
 * in value.
 */
package com.altatix.testpilot.store

import org.jetbrains.exposed.v1.core.Table

object TestCasesTable : Table("test_cases") {
  val id = varchar("id", 40)
  val project = varchar("project_id", 40).index()
  /**
   * Nullable, so a case can be stored without a use case.
   */
  val useCase = varchar("use_case", 64).nullable().index()
  val createdAt = long("created_at")
  val updatedAt = long("updated_at")
  val value = text("value")

  override val primaryKey = PrimaryKey(id)
}
