package com.altatix.testpilot.store

import org.jetbrains.exposed.v1.core.Table

object TestProjectsTable : Table("test_projects") {
  /**
   * Ids fit 40 characters, matching the project_id columns of the other tables.
   */
  val id = varchar("id", 40)
  val root = text("root").index()
  val name = text("name")
  val path = text("path")
  val createdAt = long("created_at")
  val updatedAt = long("updated_at")

  /** The whole setup, serialized. Null until a project is set up. */
  val setup = text("setup").nullable()

  override val primaryKey = PrimaryKey(id)
}
