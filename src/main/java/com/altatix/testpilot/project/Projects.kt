package com.altatix.testpilot.project

import com.altatix.client.request.TestProjectRequest
import com.altatix.client.response.TestProjectResponse
import java.nio.file.Path

/** The store of test projects. */
interface Projects {

    /** The projects under [root]. */
    suspend fun list(root: Path): List<TestProjectResponse>

    /** The project with this id. */
    suspend fun get(id: String): TestProjectResponse

    /** Saves a new project under [root]. */
    suspend fun create(root: Path, request: TestProjectRequest): TestProjectResponse

    /** Saves a project's settings over what is already there. */
    suspend fun update(id: String, request: TestProjectRequest): TestProjectResponse

    /** Deletes a project. */
    suspend fun delete(id: String)
}
