/*
 * Cell function for an item's continuation lines: line k of the wrapped first-column text, with
 * every other column blank.
 */
package com.garmenix.printer.agent.escpos

import kotlinx.serialization.json.JsonObject

internal class ItemContinuationLineCells(
    private val wrapped: List<String>,
    private val k: Int,
) : (Int, JsonObject) -> String {

    /**
     * For continuation line k, only column 0 shows text. wrapped[k] throws if k is outside the
     * list.
     */
    override fun invoke(index: Int, c: JsonObject): String =
            if (index == 0) wrapped[k] else ""
}
