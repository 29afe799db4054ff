/*
 * Groups what one explore run needs: the brief, session tools, an ApiCaller, a folder, a token and
 * a suspending event sink.
 */
package com.altatix.testpilot.apiexplore

import com.altatix.ai.session.SessionTool
import java.nio.file.Path

class ApiExploreInput(
    val brief: ApiExploreBrief,
    /** Handed through as the session's tools. */
    val code: List<SessionTool>,
    val caller: ApiCaller,
    val folder: Path,
    val token: String,
    val emit: suspend (ApiExploreEvent) -> Unit,
)
