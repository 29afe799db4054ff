package com.altatix.testpilot.apiexplore

import com.altatix.client.response.TestApiUseCase

/** An explore event carrying a use case that was found. */
data class ApiUseCaseFound(val useCase: TestApiUseCase) : ApiExploreEvent
