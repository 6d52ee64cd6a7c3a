package com.garmenix.printer.agent.escpos

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Renders a kv line only when the JSON field is a primitive with non-null content. */
internal fun kvIfWriter(
    kv: (String, String, Boolean) -> Unit,
    fmt: (String?) -> String,
    fmtN: (String?) -> String
): (String, JsonElement?, Boolean) -> Unit = { label, el, isMoney ->
    (el as? JsonPrimitive)?.contentOrNull?.let { v -> kv(label, if (isMoney) fmt(v) else fmtN(v), false) }
}
