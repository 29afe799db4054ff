package com.altatix.testpilot.scenario

import com.altatix.client.request.TestCaseRequest

/** One reply of the drafter, with the test case definition it produced, if any. */
data class ScenarioAnswer(val reply: String, val definition: TestCaseRequest?)
