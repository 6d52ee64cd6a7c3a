package com.garmenix.printer.agent.escpos

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

// Lenient JSON accessors: never fail on missing, malformed or out-of-range values.
internal fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
internal fun JsonObject.intOrNull(key: String): Int? =
    (this[key] as? JsonPrimitive)?.contentOrNull?.toIntOrNull()

internal fun JsonObject.boolOrFalse(key: String): Boolean =
    when ((this[key] as? JsonPrimitive)?.contentOrNull?.lowercase()) {
        "true", "1", "yes" -> true
        else -> false
    }

/**
 * A tri-state result: missing or unrecognised text gives null, not false, so callers can tell "not
 * set" from an explicit false.
 */
internal fun JsonObject.boolOrNull(key: String): Boolean? {
    val value = (this[key] as? JsonPrimitive)?.contentOrNull?.lowercase() ?: return null
    return when (value) {
        "true", "1", "yes" -> true
        "false", "0", "no" -> false
        else -> null
    }
}

/** JSON number as its raw string content. */
internal fun JsonObject.numberAsString(key: String): String? =
    (this[key] as? JsonPrimitive)?.contentOrNull

/**
 * Elements that are not integers are dropped rather than failing the array, so positions shift:
 * [1, "x", 3] gives [1, 3].
 */
internal fun JsonObject.intArray(key: String): IntArray? =
    (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.toIntOrNull() }?.toIntArray()
