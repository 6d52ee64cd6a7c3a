/*
 * Returns a closure that draws one generic shift-report section: a title, then the no-data line or
 * one label/count/amount row per entry, labelled by the caller's labelKey, then a rule and a bold
 * total row.
 */
package com.garmenix.printer.agent.escpos

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/** Shared shift-report section: label/count/amount rows, then a total row. */
internal fun tableSectionRenderer(
    b: HtmlReceiptBuilder,
    sectionTitle: (String) -> Unit,
    noData: () -> Unit,
    lcRow: (String, String, String, Boolean) -> Unit,
    fmtN: (String?) -> String,
    fmt: (String?) -> String
): (String, JsonObject, String) -> Unit = { title, sec, labelKey ->
    sectionTitle(title)
    val rows = (sec["rows"] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
    if (rows.isEmpty()) noData() else {
        // A row without the label key prints with an empty label instead of being skipped.
        rows.forEach { r ->
            lcRow(r.string(labelKey) ?: "", fmtN(r.numberAsString("count")), fmt(r.numberAsString("amount")), false)
        }
        b.sep()
        val total = sec["total"] as? JsonObject
        lcRow("ทั้งหมด", fmtN(total?.numberAsString("count")), fmt(total?.numberAsString("amount")), true)
    }
}
