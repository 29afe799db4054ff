package com.altatix.testpilot.agent.webexplore

import com.altatix.automator.web.ExplorePage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Closes [page], capturing a close failure as a [Result]. Interruptible so it unblocks on cancellation. */
internal suspend fun closePage(page: ExplorePage): Result<Unit> = runCatching {
    // The blocking close runs on the IO dispatcher. Any throwable, cancellation included, comes
    // back as a failed Result.
    runInterruptible(Dispatchers.IO) { page.close() }
}
