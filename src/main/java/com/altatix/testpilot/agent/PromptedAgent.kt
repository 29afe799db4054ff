package com.altatix.testpilot.agent

import com.altatix.ai.AiFailure
import com.altatix.ai.AiModels
import com.altatix.ai.configured
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest

/**
 * Base for agents that make one model call with a system prompt and a user prompt, then parse the
 * answer. A subclass only supplies the parts that differ.
 *
 * Fails with `AI_OFF` when AI is switched off, before any model is asked.
 */
public abstract class PromptedAgent<I, O>(
  private val models: AiModels,
) : TestPilotAgent<I, O> {

  /** What the call is for. */
  protected abstract val purpose: String

  protected abstract val system: String

  /** Said, plainly, when there is no model to ask. */
  protected abstract val off: String

  protected abstract fun prompt(input: I): String

  /** Turns the model's answer into the output. */
  protected abstract fun read(answer: String, input: I): O

  /**
   * Final, so no subclass can skip the availability check below.
   */
  public final override suspend fun run(input: I): O {
    // Checked before the prompt is built, so prompt and read never run while AI is off.
    if (!models.settings.available) {
      throw AiFailure("AI_OFF", off)
    }
    val request = ChatRequest.builder()
      .messages(
        SystemMessage.from(system),
        UserMessage.from(prompt(input)),
      ).build()
    val response = models.configured().chat(purpose, request)
    // A reply with no text becomes "", so read must cope with an empty answer.
    return read(response.aiMessage().text() ?: "", input)
  }
}
