/*
 * Defines the test_explores table: one row per explore, keyed by id, with its record held as text.
 */
package com.altatix.testpilot.store

import org.jetbrains.exposed.v1.core.Table

object TestExploresTable : Table("test_explores") {
  val id = varchar("id", 40)
  val project = varchar("project_id", 40).index()
  val kind = varchar("kind", 8)
  /**
   * Nullable, so an explore can be stored without a target.
   */
  val target = text("target_id").nullable()
  val startedAt = long("started_at")
  val value = text("value")

  override val primaryKey = PrimaryKey(id)
}
