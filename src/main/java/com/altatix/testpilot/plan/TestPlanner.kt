package com.altatix.testpilot.plan

import com.altatix.testpilot.agent.TestPilotAgent

/**
 * Agent that designs a test plan, turning a [PlanBrief] into a [PlanAnswer].
 */
interface TestPlanner : TestPilotAgent<PlanBrief, PlanAnswer>
