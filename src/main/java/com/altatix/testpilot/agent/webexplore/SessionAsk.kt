package com.altatix.testpilot.agent.webexplore

/**
 * The session's question to a human: appends this session's id and charter title to [question] and forwards it to
 * [ask].
 */
internal suspend inline fun WebExploreAgent.askInSession(question: String, noinline ask: suspend (String) -> String, id: String, charter: Charter): String =
    ask(question + "\n(Asked by session " + id + ", " + charter.title + ".)")
