/*
 * Returns a closure that draws one channel section of the shift report through callbacks the
 * builder passes in: a title, then either the no-data line or one label/count/amount row per
 * channel, with the name followed by its type label, then a rule and a bold total row.
 */
package com.garmenix.printer.agent.escpos

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/** Channel breakdown section: one row per channel with its type label, then a total row. */
internal fun channelsSectionRenderer(
    b: HtmlReceiptBuilder,
    sectionTitle: (String) -> Unit,
    noData: () -> Unit,
    lcRow: (String, String, String, Boolean) -> Unit,
    fmtN: (String?) -> String,
    fmt: (String?) -> String,
    chTypeLabel: (String?) -> String
): (String, JsonObject) -> Unit = { title, sec ->
    sectionTitle(title)
    val rows = (sec["rows"] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
    if (rows.isEmpty()) noData() else {
        rows.forEach { r ->
            lcRow(
                (r.string("name") ?: "") + " (${chTypeLabel(r.string("type"))})",
                fmtN(r.numberAsString("count")), fmt(r.numberAsString("amount")), false
            )
        }
        b.sep()
        // With no total object the total row still prints; the shift formatters turn the null
        // count and amount into 0 and 0.00.
        val total = sec["total"] as? JsonObject
        lcRow("ทั้งหมด", fmtN(total?.numberAsString("count")), fmt(total?.numberAsString("amount")), true)
    }
}
