package com.altatix.testpilot.agent.explorer

import com.altatix.testpilot.agent.webexplore.Charter

/** Tailoring for the exploration session: the charter, a personas sketch, and any
 *  resumed run notes. */
data class ExplorerSession(
    val charter: Charter,
    val personas: String = "",
    val resuming: String? = null,
)
