package com.garmenix.printer.agent.escpos

import kotlinx.serialization.json.JsonObject

/**
 * Emits one full-width item-note row: a single-cell (colspan) row indented
 * by about 0.9 of the base font size, at the given option font size.
 */
internal fun noteRowWriter(
    trs: StringBuilder,
    cols: List<JsonObject>,
    b: HtmlReceiptBuilder,
    optPx: Int,
): (String) -> Unit = { t ->
    // Indent tracks the builder's base font size.
    val indent = Math.round(b.baseFont * 0.9).toInt()
    trs.append("<tr><td colspan=\"${cols.size}\" style=\"padding:0 0 0 ${indent}px;font-size:${optPx}px;word-break:break-word;\">")
        .append(HtmlReceiptBuilder.esc(t)).append("</td></tr>")
}
