package com.garmenix.printer.agent.escpos

import kotlin.jvm.internal.Lambda
import kotlinx.serialization.json.JsonObject

internal object TemplateInterpreterOpItemsTable1 : Lambda<String>(2), Function2<Int, JsonObject, String> {

    /**
     * Each column's "label", or an empty string when it is missing; the index is ignored.
     */
    override fun invoke(index: Int, c: JsonObject): String {
            return c.string("label") ?: ""
        }
}
