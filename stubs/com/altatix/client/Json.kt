// Replacement for the maker's com.altatix.client.Json: written from this project's callers.
package com.altatix.client

import com.fasterxml.jackson.annotation.JsonInclude
import tools.jackson.core.type.TypeReference
import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.KotlinModule

/** The JSON mapper the project shares (Jackson 3, with Kotlin data classes). */
object Json {
    /**
     * The mapper: Jackson 3 with the Kotlin module. Null properties are left out, so an absent JSON
     * value (a `JsonNode?` field) reads back as null rather than as a JSON null node.
     */
    val mapper: JsonMapper = JsonMapper.builder().addModule(KotlinModule.Builder().build())
        .changeDefaultPropertyInclusion { it.withValueInclusion(JsonInclude.Include.NON_NULL) }
        .build()

    /** The value as JSON text. */
    fun write(value: Any?): String = mapper.writeValueAsString(value)

    /** The value of type [T] the JSON text holds. */
    inline fun <reified T> read(text: String): T = mapper.readValue(text, object : TypeReference<T>() {})
}
