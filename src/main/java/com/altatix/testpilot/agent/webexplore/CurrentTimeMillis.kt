package com.altatix.testpilot.agent.webexplore

// Wall-clock time source.
internal val currentTimeMillis: () -> Long = System::currentTimeMillis
