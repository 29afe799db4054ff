/*
 * Returns a sign-in header pair for an origin. The cached pair in kept is reused unless fresh is
 * set, and any newly fetched pair is stored back into kept.
 */
package com.altatix.testpilot.apiexplore

import com.altatix.automator.web.SignInException
import com.altatix.testpilot.ApiAccess
import com.altatix.testpilot.TestPilotException

import kotlin.jvm.internal.Ref

internal suspend fun headerSignIn(explores: DefaultApiExplores, api: ApiAccess, kept: Ref.ObjectRef<Pair<String, String>?>, origin: String, fresh: Boolean): Pair<String, String>? {
    // With fresh set but no login, the cached pair is returned without signing in, even if it is
    // null.
    if (fresh && api.login == null) {
        return kept.element
    }
    kept.element?.takeUnless { fresh }?.let {
        return it
    }
    return try {
        explores.apiSignIn.header(origin, api).also { kept.element = it }
    } catch (error: SignInException) {
        // Sign-in failures are rethrown with status 409.
        throw TestPilotException(409, error.message ?: "")
    }
}
