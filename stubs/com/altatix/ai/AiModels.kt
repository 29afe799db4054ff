// Replacement for the maker's com.altatix.ai.AiModels, AiSettings, ModelChoice, configured and AiFailure: written from this project's callers.
package com.altatix.ai

import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.openai.OpenAiChatModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

/** A model and a thinking level chosen for some calls; null keeps what is set. */
data class ModelChoice(val model: String?, val thinking: String?)

/**
 * The model settings: whether AI is on at all, the model's name, its thinking level, and the light
 * model used for housekeeping (null: the model itself).
 */
class AiSettings(val available: Boolean, val model: String, val thinking: String?, val lightModel: String?)

/** A model call that cannot go on; [code] says why (`AI_OFF` when AI is switched off). */
class AiFailure(val code: String, message: String) : RuntimeException(message)

/**
 * The language models, as the settings chose them: a real OpenAI-compatible model, the stand-in fed
 * by a replies folder, or none. [connect] gives the langchain4j model for a purpose and a choice.
 */
class AiModels(
    val settings: AiSettings,
    private val connect: (purpose: String, choice: ModelChoice) -> ChatModel,
    private val choice: ModelChoice = ModelChoice(null, null),
) {
    /** Asks the model chosen for [purpose] (one of `test-scenario`, `api-explore`, ...) and answers what it said. */
    suspend fun chat(purpose: String, request: ChatRequest): ChatResponse {
        val model = connect(purpose, ModelChoice(choice.model ?: settings.model.ifBlank { null }, choice.thinking ?: settings.thinking))
        return runInterruptible(Dispatchers.IO) { model.chat(request) }
    }

    /** A copy with the model and thinking level of [choice]; a null part keeps the current one. */
    fun choosing(choice: ModelChoice): AiModels =
        AiModels(settings, connect, ModelChoice(choice.model ?: this.choice.model, choice.thinking ?: this.choice.thinking))

    /** A copy on the settings' own model and thinking level. */
    fun configured(): AiModels = choosing(ModelChoice(settings.model.ifBlank { null }, settings.thinking))

    companion object {
        /**
         * Builds the models from the environment: `TESTPILOT_AI` = `openai` | `standin` | `off` (the default);
         * for openai `TESTPILOT_AI_BASE_URL`, `TESTPILOT_AI_KEY`, `TESTPILOT_AI_MODEL`, `TESTPILOT_AI_THINKING`,
         * `TESTPILOT_AI_LIGHT_MODEL`; for standin `TESTPILOT_AI_REPLIES`, the replies folder.
         */
        fun fromEnvironment(env: Map<String, String>): AiModels = when (env["TESTPILOT_AI"]?.trim()?.lowercase()) {
            "openai" -> openAi(
                env["TESTPILOT_AI_BASE_URL"] ?: "https://api.openai.com/v1",
                env["TESTPILOT_AI_KEY"] ?: "",
                env["TESTPILOT_AI_MODEL"] ?: "",
                env["TESTPILOT_AI_THINKING"]?.ifBlank { null },
                env["TESTPILOT_AI_LIGHT_MODEL"]?.ifBlank { null },
            )
            "standin" -> standIn(Path.of(env["TESTPILOT_AI_REPLIES"] ?: throw AiFailure("AI_SETTINGS", "TESTPILOT_AI_REPLIES names no replies folder.")))
            else -> off()
        }

        /** No model: `settings.available` is false and a call fails with `AI_OFF`. */
        private fun off(): AiModels = AiModels(AiSettings(false, "", null, null), { _, _ -> throw AiFailure("AI_OFF", "AI is off.") })

        /** The stand-in model answering each purpose from `<folder>/<purpose>.jsonl` (see [StandInChatModel]). */
        fun standIn(folder: Path): AiModels {
            val models = ConcurrentHashMap<String, StandInChatModel>()
            return AiModels(AiSettings(true, "stand-in", null, null), { purpose, _ ->
                models.computeIfAbsent(purpose) { StandInChatModel(folder.resolve("$it.jsonl")) }
            })
        }

        /** A real OpenAI-compatible model at [baseUrl]. */
        private fun openAi(baseUrl: String, key: String, model: String, thinking: String?, lightModel: String?): AiModels {
            val models = ConcurrentHashMap<ModelChoice, ChatModel>()
            return AiModels(AiSettings(true, model, thinking, lightModel), { _, choice ->
                models.computeIfAbsent(choice) {
                    OpenAiChatModel.builder().baseUrl(baseUrl).apiKey(key).modelName(it.model ?: model)
                        .apply { it.thinking?.let { level -> reasoningEffort(level) } }
                        .returnThinking(true).timeout(Duration.ofMinutes(5)).build()
                }
            })
        }
    }
}

/** The same as [AiModels.configured]. */
fun configured(models: AiModels): AiModels = models.configured()
