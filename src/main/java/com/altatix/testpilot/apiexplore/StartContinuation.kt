package com.altatix.testpilot.apiexplore

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

private class StartContinuation(
    private val owner: DefaultApiExplores,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    /**
     * Holds the resume outcome and step label for start across suspension.
     */
    @JvmField
    var result: Any? = null

    @JvmField
    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Flags the continuation as resumed so start continues from its saved state.
        label = label or Int.MIN_VALUE
        return owner.start(null, null, this)
    }
}
