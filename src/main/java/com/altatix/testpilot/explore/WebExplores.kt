package com.altatix.testpilot.explore

import com.altatix.client.request.TestGenerateRequest
import com.altatix.client.request.TestUseCaseConfirmRequest
import com.altatix.client.response.TestGenerateResponse
import com.altatix.client.response.TestScanResponse
import java.nio.file.Path
import kotlinx.coroutines.flow.Flow

/**
 * A project's explorations of its web app.
 */
interface WebExplores : AutoCloseable {

    /** Starts a scan of the web app; [target] is optional. */
    suspend fun start(project: String, target: String? = null): TestScanResponse

    /** Resumes the project's scan. */
    suspend fun resume(project: String): TestScanResponse

    /** Plans the scan's use cases again. */
    suspend fun replan(project: String): TestScanResponse

    /** Confirms the scan's use cases as the request gives them. */
    suspend fun confirm(project: String, request: TestUseCaseConfirmRequest): TestScanResponse

    /** Ends the scan. */
    suspend fun stop(project: String)

    /** The latest scan. */
    suspend fun last(project: String): TestScanResponse?

    /** A scan by its id. */
    suspend fun get(project: String, id: String): TestScanResponse

    /** Every scan the project has run. */
    suspend fun list(project: String): List<TestScanResponse>

    /** The project's scans as they are captured. */
    fun stream(project: String): Flow<TestScanResponse?>

    /** Plans the scan with the given use cases. */
    suspend fun planUseCases(project: String, plan: UseCasePlan): TestScanResponse

    /** Writes test drafts as the request asks. */
    suspend fun generate(project: String, request: TestGenerateRequest): TestGenerateResponse

    /** A captured screenshot's file, by its index in the explore. */
    suspend fun picture(project: String, explore: String, index: Int): Path?

    /** One step's captured screenshot, by its file name. */
    suspend fun stepPicture(project: String, explore: String, file: String): Path?

    override fun close() {}
}
