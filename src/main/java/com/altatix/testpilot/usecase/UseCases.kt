package com.altatix.testpilot.usecase

import com.altatix.client.request.TestUseCaseChatRequest
import com.altatix.client.request.TestUseCaseConfirmRequest
import com.altatix.client.request.TestUseCaseEditRequest
import com.altatix.client.response.TestScanResponse
import com.altatix.client.response.TestUseCaseChatResponse
import com.altatix.client.response.TestUseCasesResponse

/**
 * Use-case service API: one tree call feeds the whole sheet; [edit] and [chat]
 * return the proposed sheet, and [confirm] persists the accepted edits.
 */
interface UseCases : ExploreListener {
    /** The latest case tree — the sheet's content. */
    suspend fun tree(project: String): TestUseCasesResponse?

    /** Apply a manual edit and preview the result. */
    suspend fun edit(project: String, request: TestUseCaseEditRequest): TestUseCasesResponse?

    /** Refine a use case and preview the result. */
    suspend fun chat(project: String, request: TestUseCaseChatRequest): TestUseCaseChatResponse?

    /** Persist the accepted edits. */
    suspend fun confirm(project: String, request: TestUseCaseConfirmRequest): TestScanResponse?

    /** Generate a plan for the project's use cases on demand. */
    suspend fun plan(project: String): TestScanResponse?
}
