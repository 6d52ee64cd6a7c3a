/*
 * Stateless cell function for a header row: each template column object yields its label text.
 */
package com.garmenix.printer.agent.escpos

import kotlinx.serialization.json.JsonObject

internal object ColumnLabelCells : (Int, JsonObject) -> String {

    /**
     * Each column's "label", or an empty string when it is missing; the index is ignored.
     */
    override fun invoke(index: Int, c: JsonObject): String {
            return c.string("label") ?: ""
        }
}
