package ru.velbevan.app

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Holds the HTTP status and an optional JSON detail. A nested object or array under a key makes
 * jsonPrimitive throw.
 */
class ApiException(
    val status: Int,
    message: String,
    val detail: JsonElement? = null,
) : Exception(message) {
    /** Read an integer field of a structured error `detail`. */
    fun detailInt(key: String): Int? =
        (detail as? JsonObject)?.get(key)?.jsonPrimitive?.intOrNull

    /** Read a string field of a structured error `detail`. */
    fun detailString(key: String): String? =
        (detail as? JsonObject)?.get(key)?.jsonPrimitive?.contentOrNull
}
