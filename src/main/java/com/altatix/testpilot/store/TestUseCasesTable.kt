/*
 * Maps the test_use_cases table, with one row per project and key that carries a title, approved
 * and deleted flags, long created_at and updated_at columns, and a text value.
 */
package com.altatix.testpilot.store

import org.jetbrains.exposed.v1.core.Table

internal object TestUseCasesTable : Table("test_use_cases") {
    val project = varchar("project_id", 40)
    val key = varchar("key", 64)
    val title = text("title")
    val approved = bool("approved")
    val deleted = bool("deleted")
    val createdAt = long("created_at")
    val updatedAt = long("updated_at")
    val value = text("value")
    override val primaryKey = PrimaryKey(project, key)
}
