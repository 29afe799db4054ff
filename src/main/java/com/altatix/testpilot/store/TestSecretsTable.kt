/*
 * Maps the test_secrets table, which holds one secret text per project and target pair, enforced
 * by the composite primary key.
 */
package com.altatix.testpilot.store

import org.jetbrains.exposed.v1.core.Table

internal object TestSecretsTable : Table("test_secrets") {
    val project = varchar("project_id", 40)
    val target = text("target_id")
    val secret = text("secret")
    override val primaryKey = PrimaryKey(project, target)
}
