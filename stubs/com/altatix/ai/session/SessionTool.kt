// Replacement for the maker's com.altatix.ai.session.SessionTool, ToolArgs and SessionRefusal: written from this project's callers.
package com.altatix.ai.session

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** Thrown by a tool's body: its message goes back to the model as the tool's result, and the session goes on. */
class SessionRefusal(message: String) : RuntimeException(message)

/**
 * A tool the model may call in a session: its [name], what it does, the JSON schema of its arguments, and
 * [run], which answers the text the model reads. [parallel] tools may run together; an [endsTurn] tool
 * ends the session with `"turn"` once it answered. The other flags say what kind of tool it is.
 */
class SessionTool(
    val name: String,
    val description: String,
    val parameters: JsonObjectSchema? = null,
    val readOnly: Boolean = false,
    val parallel: Boolean = false,
    val callsApi: Boolean = false,
    val acting: Boolean = false,
    val browses: Boolean = false,
    val endsTurn: Boolean = false,
    val mutates: Boolean = false,
    val run: suspend (JsonNode) -> String,
)

/** Reads a tool's arguments. */
object ToolArgs {
    /** The text of [name]; missing or blank is refused. */
    fun required(args: JsonNode, name: String): String =
        text(args, name)?.takeIf { it.isNotBlank() } ?: throw SessionRefusal("Give $name.")

    /** The text of [name], or null when it is missing. */
    fun text(args: JsonNode, name: String): String? {
        val node = args.get(name) ?: return null
        return when {
            node.isNull || node.isMissingNode -> null
            node.isValueNode -> node.asString()
            else -> node.toString()
        }
    }

    /** The whole number of [name] (a number or a number in text), or null. */
    fun int(args: JsonNode, name: String): Int? {
        val node = args.get(name) ?: return null
        return if (node.isNumber) node.intValue() else text(args, name)?.trim()?.toIntOrNull()
    }

    /** The yes or no of [name] (a boolean, or "true"/"false" in text), or null. */
    fun bool(args: JsonNode, name: String): Boolean? {
        val node = args.get(name) ?: return null
        return if (node.isBoolean) node.booleanValue() else text(args, name)?.trim()?.lowercase()?.toBooleanStrictOrNull()
    }

    /** The texts of the array [name] (one text alone counts as one); empty when missing. */
    fun list(args: JsonNode, name: String): List<String> {
        val node = args.get(name) ?: return emptyList()
        return when {
            node.isArray -> node.mapNotNull { item -> item.takeUnless { it.isNull }?.let { if (it.isValueNode) it.asString() else it.toString() } }
            node.isNull -> emptyList()
            else -> listOfNotNull(text(args, name))
        }
    }
}
