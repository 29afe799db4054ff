package com.altatix.testpilot.ai

import com.altatix.ai.AiFailure
import com.altatix.ai.AiModels
import com.altatix.ai.AiSettings
import com.altatix.client.request.TestScenarioMessage
import com.altatix.testpilot.scenario.ModelScenarioDrafter
import com.altatix.testpilot.scenario.ScenarioBrief
import kotlinx.coroutines.test.runTest
import tools.jackson.databind.json.JsonMapper
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse

class PromptedAgentTest {
    private val brief = ScenarioBrief("http://127.0.0.1:8080", listOf(TestScenarioMessage("user", "List the vehicles.")), emptyList(), emptyList())

    @Test
    fun `the scenario drafter reads the case out of the stand-in's answer`() = runTest {
        val folder = Files.createTempDirectory("replies")
        // The JSON is wrapped in prose and a fenced block, so the test checks that the drafter
        // pulls the case out of the fence.
        val answer = "Here it is:\n```json\n" +
            """{"reply": "It lists the vehicles.", "case": {"title": "List vehicles", "origin": "http://127.0.0.1:8080", "steps": [{"name": "list", "method": "GET", "path": "/api/vehicles", "expect": {"status": 200}}]}}""" +
            "\n```"
        val mapper = JsonMapper.builder().build()
        // Writes one JSONL line with a `text` field to `test-scenario.jsonl` in the replies
        // folder.
        Files.writeString(folder.resolve("test-scenario.jsonl"), mapper.writeValueAsString(mapOf("text" to answer)) + "\n")
        val drafted = ModelScenarioDrafter(AiModels.standIn(folder)).run(brief)
        assertEquals("It lists the vehicles.", drafted.reply)
        assertEquals("List vehicles", drafted.definition?.title)
        assertEquals("/api/vehicles", drafted.definition?.steps?.single()?.path)
    }

    @Test
    fun `with AI off a prompted agent fails with AI_OFF before any model is asked`() = runTest {
        var asked = false
        // The settings' first flag is false, and the model function records any call before it
        // fails.
        val off = AiModels(AiSettings(false, "", null, null), { _, _ -> asked = true; error("no model") })
        val failure = assertFailsWith<AiFailure> { ModelScenarioDrafter(off).run(brief) }
        assertEquals("AI_OFF", failure.code)
        // The model function was never called.
        assertFalse(asked)
        // With an empty environment, `fromEnvironment` also gives settings under which the drafter
        // fails with `AI_OFF`.
        assertEquals("AI_OFF", assertFailsWith<AiFailure> { ModelScenarioDrafter(AiModels.fromEnvironment(emptyMap())).run(brief) }.code)
    }
}
