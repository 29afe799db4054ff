package com.altatix.testpilot.testagent

// The inside tool is Tools.inside itself.
internal fun TestAgentChats.Tools.insideTool(): suspend (String) -> String? = ::inside
