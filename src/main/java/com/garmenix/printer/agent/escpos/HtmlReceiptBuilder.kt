package com.garmenix.printer.agent.escpos

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

// Lenient JSON field readers: null when the field is missing, not a primitive, or unparsable.

internal fun JsonObject.string(key: String): String? =
    (this[key] as? JsonPrimitive)?.contentOrNull

/**
 * Only plain integer text parses: "12.0" or a value beyond Int range yields null.
 */
internal fun JsonObject.intOrNull(key: String): Int? =
    (this[key] as? JsonPrimitive)?.contentOrNull?.toIntOrNull()

/**
 * Raw content, unparsed; quoted numbers and any other text pass through to the formatter.
 */
internal fun JsonObject.numberAsString(key: String): String? =
    (this[key] as? JsonPrimitive)?.contentOrNull

/** Accepts 1/true/yes and 0/false/no, case-insensitively. */
internal fun JsonObject.boolOrNull(key: String): Boolean? =
    when ((this[key] as? JsonPrimitive)?.contentOrNull?.lowercase()) {
        "1", "true", "yes" -> true
        "0", "false", "no" -> false
        else -> null
    }
