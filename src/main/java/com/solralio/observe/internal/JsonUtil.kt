package com.solralio.observe.internal

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Converts the SDK's plain Kotlin data into kotlinx JSON trees. */
internal object JsonUtil {

    fun toJsonObject(map: Map<String, Any?>): JsonObject = JsonObject(map.mapValues { toJsonElement(it.value) })

    /** Maps, lists and arrays recursively; any other value is written as its string form. */
    private fun toJsonElement(value: Any?): JsonElement = when (value) {
        // Null becomes JSON null, so the key stays in the object.
        null -> JsonNull
        is JsonElement -> value
        is String -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to toJsonElement(v) })
        is Iterable<*> -> JsonArray(value.map { toJsonElement(it) })
        is Array<*> -> JsonArray(value.map { toJsonElement(it) })
        else -> JsonPrimitive(value.toString())
    }
}
