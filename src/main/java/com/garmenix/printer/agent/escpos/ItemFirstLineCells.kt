/*
 * Cell function for an item's first printed line: column 0 takes the first wrapped line, and the
 * other columns come from the interpreter's item cell for this row.
 */
package com.garmenix.printer.agent.escpos

import kotlinx.serialization.json.JsonObject

internal class ItemFirstLineCells(
    private val wrapped: List<String>,
    private val interpreter: TemplateInterpreter,
    private val row: JsonObject,
) : (Int, JsonObject) -> String {

    override fun invoke(index: Int, c: JsonObject): String {
            // Column 0 shows the first wrapped line. Other columns come from itemCell with the
            // column's "key", or an empty key when it is absent.
            return if (index == 0) {
                wrapped.firstOrNull() ?: ""
            } else {
                interpreter.itemCell(row, c.string("key") ?: "")
            }
        }
}
