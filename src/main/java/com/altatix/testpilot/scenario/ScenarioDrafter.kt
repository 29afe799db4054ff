package com.altatix.testpilot.scenario

import com.altatix.testpilot.agent.TestPilotAgent

/** An agent that drafts a test scenario from a [ScenarioBrief]. */
interface ScenarioDrafter : TestPilotAgent<ScenarioBrief, ScenarioAnswer>
