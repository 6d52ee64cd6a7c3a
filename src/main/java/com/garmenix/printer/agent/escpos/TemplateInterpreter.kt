/*
 * Walks a command list in order and sends each command, by its op name, to a method that reads the
 * variables and writes to the EscPos builder. Text goes through TextRenderer for wrapping and
 * column layout. Many methods read a nested object first (store, doc, charges, customer) and
 * otherwise fall back to flat fields under `text` or at the top level. Bold, size and align set by
 * one command stay on the builder for the commands after it. The one piece of mutable state,
 * currentScaleW, is set by opSize and styleScale, cleared by resetStyle, and read by opLine. The
 * JSON accessors at the end return null or false for missing or malformed values instead of
 * throwing.
 */
package com.garmenix.printer.agent.escpos

import com.garmenix.printer.agent.escpos.EscPos.Align
import kotlin.math.floor
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Interprets a JSON list of template commands into ESC/POS output, filling
 * `{{path}}` placeholders from the template variables. Text is laid out
 * through [TextRenderer].
 */
class TemplateInterpreter(
    internal val esc: EscPos,
    private val wide: Boolean = false,
) {

    /**
     * Width multiplier last passed to esc.size by opSize or styleScale and cleared to 1 by
     * resetStyle. opLine wraps text to paperCols using this value, so a "size" command changes how
     * later "line" commands wrap.
     */
    private var currentScaleW: Int = 1

    /**
     * Lays out one row of fixed-width columns, passing along the wide flag given to the
     * constructor.
     */
    private fun trow(cols: List<TextRenderer.Column>) = TextRenderer.row(cols, wide)

    /**
     * Wraps text to at most w columns. Every key/value, totals and table layout in this class
     * wraps through here.
     */
    internal fun twrap(s: String, w: Int): List<String> = TextRenderer.wrap(s, w, wide)

    /**
     * The "if" op calls this again for its nested branch, so each command in a branch gets the
     * same skip-on-failure handling.
     */
    fun apply(commands: JsonArray, vars: JsonObject) {
        for (el in commands) {
            // Elements that are not objects, and objects without a string "op", are passed over
            // without any output.
            val cmd = el as? JsonObject ?: continue
            val op = cmd.string("op") ?: continue
            // A failing op is skipped; the rest of the template still prints.
            try {
                // Commands run strictly in list order. Style changes such as bold or align stay in
                // effect until a later command changes them.
                handle(op, cmd, vars)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * An op name with no match in the when block falls through and prints nothing. "font" is
     * matched but does nothing.
     */
    private fun handle(op: String, cmd: JsonObject, vars: JsonObject) {
        // For invert, underline and bold, either "on" or "value" may switch the style on. Both
        // keys go through boolOrFalse, so a missing key counts as false. For "feed", the line
        // count is raised to at least 1, so "lines": 0 still feeds one line.
        when (op) {
            "raw_escpos", "raw" -> opRawEscpos(cmd)
            "payments_v2" -> opPaymentsV2(cmd, vars)
            "banner" -> opBanner(cmd, vars)
            "drawer" -> esc.drawer()
            "footer" -> opFooter(cmd, vars)
            "header" -> opHeader(cmd, vars)
            "invert" -> esc.invert(cmd.boolOrFalse("on") || cmd.boolOrFalse("value"))
            "underline" -> esc.underline(cmd.boolOrFalse("on") || cmd.boolOrFalse("value"))
            "totals" -> opTotals(cmd, vars)
            "items_table" -> opItemsTable(cmd, vars)
            "barcode" -> opBarcode(cmd, vars)
            "if" -> opIf(cmd, vars)
            "lf" -> esc.lf()
            "qr" -> opQr(cmd, vars)
            "cut" -> esc.cut(cmd.boolOrFalse("partial"))
            "row" -> opRow(cmd, vars)
            "sep" -> esc.line("-".repeat(cmd.intOrNull("width") ?: paperCols(vars)))
            "bold" -> esc.bold(cmd.boolOrFalse("on") || cmd.boolOrFalse("value"))
            "feed" -> esc.feed((cmd.intOrNull("lines") ?: 1).coerceAtLeast(1))
            "font" -> { /* accepted but ignored */ }
            "line" -> opLine(cmd, vars)
            "size" -> opSize(cmd)
            "text" -> esc.text(render(cmd.string("value") ?: cmd.string("text") ?: "", vars))
            "align" -> esc.align(parseAlign(cmd.string("align") ?: cmd.string("value") ?: "left"))
            "image" -> opImage(cmd, vars)
            "table" -> opTable(cmd, vars)
            "venue" -> opVenue(cmd, vars)
            "customer" -> opCustomer(cmd, vars)
            "doc_kind_banner" -> opDocKindBanner(cmd, vars)
            "doc_meta" -> opDocMeta(cmd, vars)
            "discounts_inline" -> opDiscountsInline(cmd, vars)
            "multi_currency" -> opMultiCurrency(vars)
        }
    }

    /** Totals: the `charges` breakdown when present, otherwise the legacy
     *  text totals block, followed by the payment rows. */
    private fun opTotals(cmd: JsonObject, vars: JsonObject) {
        // With charges present, the block lists subtotal, discounts, service charge, vat, rounding
        // and total, then only the payments whose label is not a fee or total, and then returns.
        // Without charges, it can print the legacy block. Payment rows follow in both cases.
        val paperCols = paperCols(vars)

        val text = vars["text"] as? JsonObject
        val charges = vars["charges"] as? JsonObject
        // The total row is bold unless style.bold is an explicit false value.
        val bold = (cmd["style"] as? JsonObject)?.boolOrNull("bold") ?: true
        // Payment rows come from payments_v2 when that key holds an array, otherwise from
        // text.payments. With neither, the list is empty and no payment rows print.
        val payments = (vars["payments_v2"] as? JsonArray)
            ?: (text?.get("payments") as? JsonArray) ?: JsonArray(emptyList())
        // Case-insensitive match for fee and total labels, among them the English words vat,
        // service…charge and grand…total. It is used only on the charges path, to drop payment
        // rows that would repeat amounts already shown.
        val feeNameRe = "(ภาษี|vat|service.*charge|เซอร์วิส|ค่าบริการ|รวมทั้งสิ้น|ยอดสุทธิ|grand.*total)"
            .toRegex(RegexOption.IGNORE_CASE)

        if (charges != null) {
            totalsSep(paperCols)
            // subtotal
            charges.numberAsString("subtotal")?.let { totalsRow(paperCols, "ยอดรวม", totalsMoney(it), bold = false) }
            // discounts — negative rows, next to the subtotal
            (vars["discounts"] as? JsonArray)?.forEach { el ->
                val d = el as? JsonObject ?: return@forEach
                // A missing or non-numeric amount counts as 0.0 and is skipped by the next line. A
                // real amount goes through Double.toString first, so 50 becomes "50.0" and then
                // prints as "-50.00".
                val amt = d.numberAsString("amount")?.toDoubleOrNull() ?: 0.0
                if (amt == 0.0) return@forEach
                totalsRow(paperCols, "ส่วนลด ${d.string("name") ?: ""}",
                    "-" + totalsMoney(amt.toString()), bold = false)
            }
            // service charge
            (charges["service_charge"] as? JsonObject)?.let { sc ->
                val a = sc.numberAsString("amount")?.toDoubleOrNull()
                // A missing, non-numeric or zero service charge prints no row. The label gets the
                // rate from fmtPercent, so rate_percent "10" adds " 10%".
                if (a != null && a != 0.0)
                    totalsRow(paperCols,
                        (sc.string("label") ?: "ค่าบริการ") + fmtPercent(sc.numberAsString("rate_percent")),
                        totalsMoney(a.toString()), bold = false)
            }
            // vat
            (charges["vat"] as? JsonObject)?.let { vat ->
                val a = vat.numberAsString("amount")?.toDoubleOrNull()
                if (a != null && a != 0.0) {
                    // The suffix marks vat as already included in the prices. The amount still
                    // prints as its own row.
                    val tag = if (vat.boolOrFalse("included")) " (รวมแล้ว)" else ""
                    totalsRow(paperCols,
                        (vat.string("label") ?: "ภาษีมูลค่าเพิ่ม") + fmtPercent(vat.numberAsString("rate_percent")) + tag,
                        totalsMoney(a.toString()), bold = false)
                }
            }
            // payment rounding
            charges.numberAsString("rounding")?.toDoubleOrNull()?.takeIf { it != 0.0 }
                ?.let { totalsRow(paperCols, "ปัดเศษ", totalsMoney(it.toString()), bold = false) }
            // total — bold when on
            totalsSep(paperCols)
            // The total is passed as its raw string, so a non-numeric value prints as "-" (see
            // fmtMoney).
            charges.numberAsString("total")
                ?.let { totalsRow(paperCols, "ยอดสุทธิ", totalsMoney(it), bold = bold) }
            // payment rows — skip fee lines already charged (no double-count)
            val realPayments = payments.mapNotNull { it as? JsonObject }.filterNot { p ->
                val lbl = (p.string("label") ?: p.string("payment_name") ?: "")
                // The label comes from label first and then payment_name. This is the reverse of
                // the order used in the legacy payment loop below.
                feeNameRe.containsMatchIn(lbl)
            }
            // The separator above the payments prints only when at least one payment survives the
            // filter.
            if (realPayments.isNotEmpty()) totalsSep(paperCols)
            realPayments.forEach { p ->
                totalsRow(paperCols, p.string("label") ?: p.string("payment_name") ?: "",
                    totalsMoney(p.numberAsString("amount") ?: p.numberAsString("payment_amount")))
            }
            // Returning here keeps the unfiltered payment loop at the end from printing the
            // payments a second time.
            return
        }

        // Without charges, fall back to the legacy totals block.
        if (text != null && text.boolOrFalse("use_totals_block")) {
            // This block needs the text object and a true use_totals_block flag. If either is
            // missing, only the payment rows below can print.
            totalsSep(paperCols)
            text.numberAsString("subtotal")?.let { totalsRow(paperCols, "ยอดรวม", totalsMoney(it), bold = false) }
            (text["service_charge"] as? JsonObject)?.let { sc ->
                val a = sc.numberAsString("amount")?.toDoubleOrNull()
                if (a != null && a != 0.0)
                    totalsRow(paperCols,
                        (sc.string("label") ?: "ค่าบริการ") + fmtPercent(sc.numberAsString("rate_percent")),
                        totalsMoney(a.toString()), bold = false)
            }
            (text["vat"] as? JsonObject)?.let { vat ->
                val a = vat.numberAsString("amount")?.toDoubleOrNull()
                if (a != null && a != 0.0)
                    totalsRow(paperCols, (vat.string("label") ?: "ภาษีมูลค่าเพิ่ม") +
                        fmtPercent(vat.numberAsString("rate_percent")), totalsMoney(a.toString()), bold = false)
            }
            totalsSep(paperCols)
            text.numberAsString("total")?.let { totalsRow(paperCols, "ยอดสุทธิ", totalsMoney(it), bold = bold) }
        }

        // This runs both after the legacy block and on its own when no totals block printed. Here
        // no fee filtering is done.
        if (payments.isNotEmpty()) {
            totalsSep(paperCols)
            payments.forEach { el ->
                (el as? JsonObject)?.let {
                    // A payment missing both amount keys prints "-" as its amount.
                    totalsRow(paperCols, it.string("payment_name") ?: it.string("label") ?: "",
                        totalsMoney(it.numberAsString("payment_amount") ?: it.numberAsString("amount")))
                }
            }
        }
    }

    /** One totals label/amount row; the label wraps and the amount sits on
     *  its first line. `bold` prints the whole row bold. */
    private fun totalsRow(paperCols: Int, label: String, amount: String, bold: Boolean = false) {
        // Bold is switched on before the first wrapped line and off after the last, so every
        // continuation line is bold too.
        if (bold) esc.bold(true)
        // The amount always gets 16 columns and the label gets the rest, at least 8. With 46
        // columns the label gets 30. With 20 columns it gets 8, so the row is 24 wide and goes
        // past the paper width.
        val labelWidth = (paperCols - 16).coerceAtLeast(8)
        val wrapped = twrap(label, labelWidth)
        // Only the first label line carries the amount. The others pad the amount column with "".
        wrapped.forEachIndexed { i, text ->
            esc.line(trow(listOf(
                TextRenderer.Column(text, labelWidth),
                TextRenderer.Column(if (i == 0) amount else "", 16, TextRenderer.Align.RIGHT),
            )))
        }
        if (bold) esc.bold(false)
    }

    /**
     * A run of dashes exactly one paper width long.
     */
    private fun totalsSep(paperCols: Int) = esc.line("-".repeat(paperCols))

    /** Money as a 2-dp thousands string, no currency label. */
    private fun totalsMoney(raw: String?): String = fmtMoney(raw, 2)

    /**
     * Uses two layouts. When the value fits its column: label left, value right, with the label
     * wrapping under it. When it doesn't fit: the label on its own lines and the value wrapped
     * below, indented two spaces.
     */
    private fun emitKeyValue(lab: String, value: String, totalWidth: Int) {
        // The label column is half the width, held between 8 and 16. With 46 columns, labW is 16
        // and valW is 30. With 20 columns, labW is 10 and valW is 10. With 12 columns, labW is 8
        // and valW is 4.
        val labW = minOf(16, maxOf(8, totalWidth / 2))
        val valW = maxOf(1, totalWidth - labW)
        // The check uses TextRenderer's visual width, not the character count.
        if (TextRenderer.visualWidth(value, wide) > valW) {
            // A blank label is left out, so the value alone prints indented.
            if (lab.isNotBlank()) twrap(lab, totalWidth).forEach { esc.line(it) }
            twrap(value, maxOf(1, totalWidth - 2)).forEach { esc.line("  $it") }
            return
        }
        // A label that wraps to nothing still gives one empty line, so the value is still printed.
        val labLines = twrap(lab, labW).ifEmpty { listOf("") }
        labLines.forEachIndexed { i, ll ->
            esc.line(
                trow(
                    listOf(
                        TextRenderer.Column(ll, labW),
                        TextRenderer.Column(if (i == 0) value else "", valW, TextRenderer.Align.RIGHT),
                    ),
                ),
            )
        }
    }

    /**
     * Name lookup order is store.name, then text.store_name, then the top-level store_name. A
     * blank name returns before any style is set, so the address and the other lines are skipped
     * as well.
     */
    private fun opHeader(cmd: JsonObject, vars: JsonObject) {
        val paperCols = paperCols(vars)
        val store = vars["store"] as? JsonObject
        val text = vars["text"] as? JsonObject
        val name = store?.string("name") ?: text?.string("store_name") ?: vars.string("store_name") ?: ""
        if (name.trim().isEmpty()) return
        val style = cmd["style"] as? JsonObject
        // The name defaults to double width and height, bold and centred. Values in style override
        // these, clamped to 1..4 inside styleScale.
        val s = styleScale(style, dw = 2, dh = 2, dBold = true, dAlign = Align.CENTER)
        // The name is wrapped using the width scale returned by styleScale, so at scale 2 each
        // line holds about half as many characters.
        TextRenderer.wrapScaled(name.trim(), paperCols, s, wide).forEach { esc.line(it) }
        // Size and bold must be reset before the address lines, or they would print at the name's
        // scale. The alignment stays centred.
        resetStyle()
        esc.align(Align.CENTER)
        (store?.string("address") ?: text?.string("store_addr"))?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { twrap(it, paperCols).forEach { ln -> esc.line(ln) } }
        (store?.string("phone") ?: text?.string("store_concact"))?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { twrap("โทร. $it", paperCols).forEach { ln -> esc.line(ln) } }
        // Email, tax id and receipt header come only from the store object and have no legacy
        // fallback.
        store?.string("email")?.takeIf { it.isNotEmpty() }?.let { twrap(it, paperCols).forEach { ln -> esc.line(ln) } }
        // When a branch is present, it is added in parentheses after the tax id.
        store?.string("tax_id")?.takeIf { it.isNotEmpty() }?.let { tid ->
            val br = store.string("branch")?.let { " ($it)" } ?: ""
            twrap("เลขประจำตัวผู้เสียภาษี $tid$br", paperCols)
                .forEach { ln -> esc.line(ln) }
        }
        // Each line of receipt_header is trimmed, blank lines are dropped, and each remaining line
        // is wrapped and centred on its own.
        store?.string("receipt_header")?.takeIf { it.isNotEmpty() }?.split("\n")?.forEach { line ->
            line.trim().takeIf { it.isNotEmpty() }?.let { t ->
                twrap(t, paperCols).forEach { ln -> esc.line(ln) }
            }
        }
        // Leaves the alignment at left for the commands that follow.
        esc.align(Align.LEFT)
    }

    /**
     * Prints up to three key/value rows. A row whose value is missing or empty is left out, so an
     * empty doc prints nothing.
     */
    private fun opDocMeta(cmd: JsonObject, vars: JsonObject) {
        val paperCols = paperCols(vars)
        val doc = vars["doc"] as? JsonObject
        val text = vars["text"] as? JsonObject
        // Each value is read from doc, then the legacy text object, then the top level, in that
        // order.
        val invoiceId = doc?.string("no") ?: text?.string("invoice_id") ?: vars.string("invoice_id")
        val issuedAt = doc?.string("issued_at") ?: text?.string("invoice_date") ?: vars.string("invoice_date")
        val refNo = doc?.string("ref_no")
        esc.align(Align.LEFT)
        fun row(label: String, value: String?) {
            if (value.isNullOrEmpty()) return
            emitKeyValue(label, value, paperCols)
        }
        row("เลขที่ใบเสร็จ", invoiceId)
        row("วันที่", issuedAt)
        row("อ้างอิง", refNo)
    }

    /**
     * Prints the label between two dashed rules, bold and centred unless the style says otherwise.
     */
    private fun opDocKindBanner(cmd: JsonObject, vars: JsonObject) {
        val paperCols = paperCols(vars)
        val doc = vars["doc"] as? JsonObject
        val text = vars["text"] as? JsonObject
        // Label priority is the command's own text, then doc.kind_label, then a choice from
        // text.type. Only the type "temp" picks the first built-in label; any other value, or
        // none, picks the second.
        val label = cmd.string("text") ?: doc?.string("kind_label") ?: run {
            val type = text?.string("type") ?: ""
            if (type == "temp") "ใบเรียกเก็บเงิน" else "ใบเสร็จรับเงิน"
        }
        // The rule prints with left alignment, set just before it.
        esc.align(Align.LEFT).line("-".repeat(paperCols))
        val style = cmd["style"] as? JsonObject
        val s = styleScale(style, dBold = true, dAlign = Align.CENTER)
        TextRenderer.wrapScaled(label, paperCols, s, wide).forEach { esc.line(it) }
        resetStyle()
        esc.align(Align.LEFT).line("-".repeat(paperCols))
    }

    /**
     * Prints the table row for dine-in orders. It prints a fixed takeaway value for takeaway and
     * nothing for retail.
     */
    private fun opVenue(cmd: JsonObject, vars: JsonObject) {
        val paperCols = paperCols(vars)
        val venue = vars["venue"] as? JsonObject
        val text = vars["text"] as? JsonObject
        // The top-level kind takes priority over text.type.
        val kind = vars.string("kind") ?: text?.string("type")
        if (kind == "retail") return
        // Without venue.seat_position, a legacy seat_position_id of "1" means takeaway. Any other
        // value, or none, means dine-in.
        val seatPos = venue?.string("seat_position") ?: run {
            if (text?.string("seat_position_id") == "1") "takeaway" else "dine_in"
        }
        val table = venue?.string("table") ?: text?.string("invoice_table")
        // Takeaway prints its fixed value even when a table number is present.
        if (seatPos == "takeaway") {
            emitKeyValue("โต๊ะ", "สั่งกลับบ้าน", paperCols)
        } else if (!table.isNullOrEmpty()) {
            emitKeyValue("โต๊ะ", table, paperCols)
        }
    }

    /**
     * Prints nothing unless display is enabled. Each row after that is left out when its value is
     * missing or empty.
     */
    private fun opCustomer(cmd: JsonObject, vars: JsonObject) {
        val paperCols = paperCols(vars)
        val customer = vars["customer"] as? JsonObject
        val text = vars["text"] as? JsonObject
        // With a customer object, only its show flag counts, and text.show_customer is not read.
        // Without one, the legacy field must be exactly "1".
        val show = if (customer != null) customer.boolOrFalse("show") else text?.string("show_customer") == "1"
        if (!show) return
        val name = customer?.string("name") ?: text?.string("invoice_customer_name")
        val contact = customer?.string("contact") ?: text?.string("invoice_customer_contact")
        val taxId = customer?.string("tax_id")
        val count = customer?.string("count") ?: text?.string("invoice_customer_count")
        val kind = vars.string("kind") ?: text?.string("type")
        fun row(label: String, value: String?) {
            if (value.isNullOrEmpty()) return
            emitKeyValue(label, value, paperCols)
        }
        row("ชื่อลูกค้า", name)
        row("ติดต่อ", contact)
        row("เลขผู้เสียภาษี", taxId)
        // The head count shows only for non-retail orders, and only when it is present and not
        // "0".
        if (kind != "retail") {
            if (!count.isNullOrEmpty() && count != "0") row("จำนวนลูกค้า", "$count คน")
        }
        val operator = vars["operator"] as? JsonObject
        val cashier = operator?.string("cashier") ?: text?.string("cashier")
        row("พนักงาน", cashier)
    }

    /**
     * Each item prints its first line, then continuation lines for the first column, then "+ "
     * modifier and "* " note lines. Nothing prints without items or at least one column
     * definition.
     */
    private fun opItemsTable(cmd: JsonObject, vars: JsonObject) {
        val items = vars["items"] as? JsonArray ?: return
        if (items.isEmpty()) return
        // When both keys are present, "columns" takes priority over "cols".
        val cols = (cmd["columns"] as? JsonArray) ?: (cmd["cols"] as? JsonArray) ?: return
        val colDefs = cols.mapNotNull { it as? JsonObject }
        if (colDefs.isEmpty()) return
        // A column with no integer width gets 10.
        fun colW(c: JsonObject) = c.intOrNull("width") ?: 10
        fun mkRow(pick: (Int, JsonObject) -> String) =
            esc.line(trow(colDefs.mapIndexed { i, c -> TextRenderer.Column(pick(i, c), colW(c), colAlign(c.string("align"))) }))
        // The command's show_header takes priority over the top-level kot_show_header. The header
        // shows when neither is set.
        val showHeader = cmd.boolOrNull("show_header")
            ?: vars.boolOrNull("kot_show_header")
            ?: true
        if (showHeader) {
            val boldHdr = (cmd["style"] as? JsonObject)?.boolOrNull("bold") ?: true
            if (boldHdr) esc.bold(true)
            mkRow { _, c -> c.string("header") ?: c.string("label") ?: c.string("key") ?: "" }
            if (boldHdr) esc.bold(false)
        }
        // Both scales come from the command, then from the kot_* variables, and are clamped to
        // 1..4.
        val itemScale = clampScale(cmd.intOrNull("item_scale") ?: vars.intOrNull("kot_item_scale") ?: 1)
        val itemScaled = itemScale > 1
        val optScale = clampScale(cmd.intOrNull("option_scale") ?: vars.intOrNull("kot_option_scale") ?: 1)
        val optScaled = optScale > 1
        // At item scale 2, a 20-column definition gives 10 characters, so the enlarged row keeps
        // the same printed width.
        fun scaledColW(c: JsonObject) = if (itemScaled) maxOf(1, colW(c) / itemScale) else colW(c)
        fun mkItem(pick: (Int, JsonObject) -> String) =
            esc.line(trow(colDefs.mapIndexed { i, c -> TextRenderer.Column(pick(i, c), scaledColW(c), colAlign(c.string("align"))) }))
        // Only the first column is wrapped. Its scaled width sets how many characters fit on each
        // name line.
        val nameW = scaledColW(colDefs[0])
        // Option lines wrap at the unscaled first-column width minus 2, divided by the option
        // scale, with at least 4. At width 20, that is 18 at scale 1 and 9 at scale 2.
        val optWrap = maxOf(4, (colW(colDefs[0]) - 2) / optScale)
        items.forEach { itObj ->
            val item = itObj as? JsonObject ?: return@forEach
            // Wrap the first column to its (scaled) width.
            val nameKey = colDefs[0].string("key") ?: "name"
            // The first column's value comes from its key, or from "name" when there is no key,
            // formatted through itemCell.
            val nameLines = twrap(itemCell(item, nameKey), nameW)
            // The enlarged size covers only the item lines. It is reset before the modifier and
            // note lines, which the note printer scales separately.
            if (itemScaled) esc.size(itemScale, itemScale)
            mkItem(ItemFirstLineCells(nameLines, this, item))
            for (k in 1 until nameLines.size) {
                mkItem(ItemContinuationLineCells(nameLines, k))
            }
            if (itemScaled) esc.size()
            // Options / note lines — wrapped, never truncated, whatever the scale.
            val emit = ItemNoteLinePrinter(optScaled, this, optScale, optWrap)
            (item["modifiers"] as? JsonArray)?.forEach { m ->
                val mn = (m as? JsonObject)?.string("name") ?: (m as? JsonPrimitive)?.contentOrNull ?: ""
                // A modifier may be an object with a name or a plain string. An empty one is
                // skipped.
                if (mn.isNotEmpty()) emit("+ $mn")
            }
            item.string("note")?.takeIf { it.isNotEmpty() }?.let { emit("* $it") }
        }
    }

    /**
     * Each discount prints as a negative amount in a 12-column right-aligned field. Entries with
     * neither amount nor price are skipped.
     */
    private fun opDiscountsInline(cmd: JsonObject, vars: JsonObject) {
        val discounts = vars["discounts"] as? JsonArray ?: return
        val paperCols = paperCols(vars)
        discounts.forEach { d ->
            val obj = d as? JsonObject ?: return@forEach
            // amount takes priority over price. Either one is formatted with 2 decimals, and a
            // non-numeric value shows as "-".
            val price = obj.numberAsString("amount")
                ?: obj.numberAsString("price") ?: return@forEach
            val label = buildString {
                append("[ลด] ")
                append(obj.string("name") ?: "")
                append(obj.string("code")?.let { c -> " ($c)" } ?: "")
            }
            // With 46 columns, the label gets 34. The label width never drops below 8, even on
            // very narrow settings.
            val labW = maxOf(8, paperCols - 12)
            twrap(label, labW).forEachIndexed { idx, ln ->
                esc.line(trow(listOf(
                    TextRenderer.Column(ln, labW),
                    TextRenderer.Column(if (idx == 0) "-${fmtMoney(price, 2)}" else "", 12, TextRenderer.Align.RIGHT),
                )))
            }
        }
    }

    /**
     * Prints payments_v2 on its own, apart from the totals block. opTotals also prints these rows
     * when they are present, so a template using both shows them twice.
     */
    private fun opPaymentsV2(cmd: JsonObject, vars: JsonObject) {
        val payments = vars["payments_v2"] as? JsonArray ?: return
        val paperCols = paperCols(vars)
        payments.forEach { p ->
            val obj = p as? JsonObject ?: return@forEach
            val label = obj.string("label") ?: ""
            // A missing amount prints as 0.00. A non-numeric amount is printed as it is, through
            // formatMoney.
            val amount = obj.numberAsString("amount") ?: "0"
            // The label gets 12 fewer columns than the paper width, with at least 8.
            val labW = maxOf(8, paperCols - 12)
            twrap(label, labW).forEachIndexed { idx, ln ->
                esc.line(trow(listOf(
                    TextRenderer.Column(ln, labW),
                    TextRenderer.Column(if (idx == 0) formatMoney(amount) else "", 12, TextRenderer.Align.RIGHT),
                )))
            }
        }
    }

    /**
     * Without a footer object, nothing prints. Only a present thanks value adds the extra blank
     * line before it.
     */
    private fun opFooter(cmd: JsonObject, vars: JsonObject) {
        val footer = vars["footer"] as? JsonObject ?: return
        footer.string("thanks")?.let { thanks ->
            esc.feed(1)
            // The thanks text defaults to bold and centred, using the same styleScale override
            // rules as the header.
            val style = cmd["style"] as? JsonObject
            val s = styleScale(style, dBold = true, dAlign = Align.CENTER)
            TextRenderer.wrapScaled(thanks, paperCols(vars), s, wide).forEach { esc.line(it) }
            resetStyle()
        }
        (footer["extra_lines"] as? JsonArray)?.forEach { l ->
            (l as? JsonPrimitive)?.contentOrNull?.let { ln ->
                twrap(ln, paperCols(vars)).forEach { esc.align(Align.CENTER).line(it) }
            }
        }
        // Extra lines set centre alignment again before each line. This restores left alignment
        // afterwards.
        esc.align(Align.LEFT)
    }

    /**
     * Renders placeholders first. An empty result prints nothing and changes no style.
     */
    private fun opBanner(cmd: JsonObject, vars: JsonObject) {
        val text = render(cmd.string("text") ?: "", vars)
        if (text.isEmpty()) return
        val style = cmd["style"] as? JsonObject
        // Scales from the style object take priority over the same keys on the command, and both
        // are clamped to 1..4.
        val w = clampScale(style?.intOrNull("w") ?: cmd.intOrNull("w") ?: 1)
        val h = clampScale(style?.intOrNull("h") ?: cmd.intOrNull("h") ?: 1)
        val bold = style?.boolOrNull("bold") ?: cmd.boolOrNull("bold") ?: true
        val align = parseAlign(style?.string("align") ?: cmd.string("align") ?: "center")
        // Unlike styleScale, this does not update currentScaleW. The width scale is passed
        // straight to wrapScaled instead.
        esc.align(align).bold(bold).size(w, h)
        TextRenderer.wrapScaled(text, paperCols(vars), w, wide).forEach { esc.line(it) }
        resetStyle()
        esc.align(Align.LEFT)
    }

    /**
     * Each foreign currency amount prints right-aligned below a blank line and a dashed rule.
     * Entries without a numeric amount are skipped.
     */
    private fun opMultiCurrency(vars: JsonObject) {
        val fcs = vars["multi_currency"] as? JsonArray ?: return
        if (fcs.isEmpty()) return
        val paperCols = paperCols(vars)
        // The blank line and the rule print only when the list has at least one entry, even if
        // every entry is later skipped.
        esc.line("").align(Align.LEFT).line("-".repeat(paperCols))
        fcs.forEach { f ->
            val obj = f as? JsonObject ?: return@forEach
            val code = obj.string("code") ?: obj.string("currency") ?: ""
            val amount = obj.numberAsString("amount")?.toDoubleOrNull() ?: return@forEach
            // LAK prints with no decimals and any other code with two: 12345.6 prints as "12,346"
            // or "12,345.60". Grouping and decimal marks follow the JVM default locale.
            val formatted = when (code) {
                "LAK" -> String.format("%,.0f", amount)
                else -> String.format("%,.2f", amount)
            }
            esc.align(Align.RIGHT).line("~ $formatted $code")
        }
        esc.align(Align.LEFT)
    }

    /**
     * Data may come from value, data or text, with placeholders filled in. Blank data prints
     * nothing.
     */
    private fun opBarcode(cmd: JsonObject, vars: JsonObject) {
        val data = render(cmd.string("value") ?: cmd.string("data") ?: cmd.string("text") ?: "", vars)
        if (data.isBlank()) return
        // Defaults are CODE128, height 80, module width 2 and human-readable text below. These
        // strings are passed to EscPos unchanged.
        val type = cmd.string("type") ?: cmd.string("symbology") ?: "CODE128"
        val height = cmd.intOrNull("height") ?: 80
        val width = cmd.intOrNull("width") ?: cmd.intOrNull("module_width") ?: 2
        val hri = cmd.string("hri") ?: cmd.string("hri_position") ?: "below"
        esc.align(parseAlign(cmd.string("align") ?: "center"))
            .barcode(type, data, height, width, hri)
            .lf().align(Align.LEFT)
    }

    /**
     * Prints a centred QR code from the first payload key present. A blank payload prints nothing.
     */
    private fun opQr(cmd: JsonObject, vars: JsonObject) {
        val payload = render(
            cmd.string("value") ?: cmd.string("payload") ?: cmd.string("source") ?: "",
            vars,
        )
        // The QR module size is 6 unless size or qr_module_size is an integer.
        if (payload.isBlank()) return
        esc.align(Align.CENTER)
            .nativeQr(payload, cmd.intOrNull("size") ?: cmd.intOrNull("qr_module_size") ?: 6)
            .align(Align.LEFT)
    }

    /**
     * Writes bytes straight to the output. Entries that are not integers are dropped by intArray.
     */
    private fun opRawEscpos(cmd: JsonObject) {
        val bytes = cmd.intArray("bytes") ?: return
        // toByte keeps only the low 8 bits, so 200 is sent as 0xC8 and 256 as 0x00.
        esc.raw(ByteArray(bytes.size) { bytes[it].toByte() })
    }

    /**
     * Columns are read from "cols", or from "columns" when "cols" is not an array.
     */
    private fun opRow(cmd: JsonObject, vars: JsonObject) {
        val cols = cmd["cols"] as? JsonArray ?: cmd["columns"] as? JsonArray ?: return
        val items = cols.mapNotNull { it as? JsonObject }
        if (items.isEmpty()) return
        val paperCols = paperCols(vars)
        // Two columns that both have a width of at most 1 print as a key/value pair.
        val isKv = items.size == 2 && items.all { (it.intOrNull("width") ?: 99) <= 1 }
        // A column with no width counts as 99, so both columns need an explicit width of 0 or 1 to
        // get the key/value layout.
        if (isKv) {
            emitKeyValue(render(items[0].string("text") ?: "", vars), render(items[1].string("text") ?: "", vars), paperCols)
            return
        }
        // Columns without a width share the paper evenly. Three columns on 46 get 15 each.
        val per = maxOf(1, paperCols / items.size)
        val defW = items.map { it.intOrNull("width") ?: per }
        val sum = defW.sum()
        // The widths shrink only when their sum is larger than the paper. Two 30-wide columns on
        // 46 give a ratio of about 0.767, so each becomes 23. Widths that fit are kept as they
        // are.
        val ratio = if (sum > paperCols && sum > 0) paperCols.toDouble() / sum else 1.0
        val built = items.mapIndexed { idx, c ->
            TextRenderer.Column(render(c.string("text") ?: "", vars), maxOf(1, floor(defW[idx] * ratio).toInt()), parseAlign(c.string("align") ?: "left").toRendererAlign())
        }
        // Each cell is wrapped to its own width. The row then prints as many lines as the tallest
        // cell, with "" in shorter cells.
        val wrapped = built.map { twrap(it.text, it.width).ifEmpty { listOf("") } }
        val maxLines = wrapped.maxOfOrNull { it.size } ?: 1
        for (i in 0 until maxLines) {
            esc.line(trow(built.mapIndexed { idx, c -> c.copy(text = wrapped[idx].getOrElse(i) { "" }) }))
        }
    }

    /**
     * Wraps to the paper width at the scale from the last size or style command, so text enlarged
     * by a "size" op still fits the paper.
     */
    private fun opLine(cmd: JsonObject, vars: JsonObject) {
        val paperCols = paperCols(vars)
        // Only the width scale is taken into account. Height never changes how many characters fit
        // on a line.
        TextRenderer.wrapScaled(
            render(cmd.string("value") ?: cmd.string("text") ?: "", vars), paperCols, currentScaleW, wide,
        ).forEach { esc.line(it) }
    }

    /** Sizes here are zero-based: 0 is normal width/height. */
    private fun opSize(cmd: JsonObject) {
        // The command value is raised by one. A missing w also yields 2, so a bare "size" command
        // sets double width and height.
        val w = (cmd.intOrNull("w") ?: cmd.intOrNull("width") ?: 1) + 1
        // currentScaleW is updated before esc.size runs, so later "line" ops wrap at the new
        // width.
        currentScaleW = w
        val h = (cmd.intOrNull("h") ?: cmd.intOrNull("height") ?: 1) + 1
        esc.size(w, h)
    }

    /**
     * Rows come either from an array on the command or from a dot path into vars given as a
     * string. Any other form prints no rows, though the header still prints.
     */
    private fun opTable(cmd: JsonObject, vars: JsonObject) {
        val rowsEl = cmd["rows"]
        // A path that does not resolve to an array gives no rows. Non-object elements are dropped.
        val rows = when (rowsEl) {
            is JsonArray -> rowsEl.mapNotNull { it as? JsonObject }
            is JsonPrimitive -> {
                val name = rowsEl.contentOrNull ?: ""
                (get(vars, name) as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
            }
            else -> emptyList()
        }
        // Widths that are not integers are dropped, which moves later widths one place left. Any
        // column without a width gets 10.
        val widths = (cmd["widths"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.toIntOrNull() } ?: emptyList()
        // Column widths are matched by index. The header and data rows use the same list.
        fun width(i: Int) = widths.getOrElse(i) { 10 }
        val aligns = (cmd["aligns"] as? JsonArray)?.map { (it as? JsonPrimitive)?.contentOrNull ?: "left" } ?: emptyList()
        val header = (cmd["header"] as? JsonArray)?.map { (it as? JsonPrimitive)?.contentOrNull ?: "" }
        val declCols = (cmd["cols"] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
        // The header is printed in bold from its own array. The number of header cells can differ
        // from the number of declared data columns.
        header?.let { h ->
            esc.bold(true)
            emitWrappedColumns(h.mapIndexed { i, label -> TextRenderer.Column(label, width(i), colAlign(aligns.getOrNull(i))) })
            esc.bold(false)
        }
        // Each cell is looked up by its column key in the row. A value that is missing or not a
        // primitive uses the column's fallback, or "". Placeholders in the result are then filled
        // from vars.
        rows.forEach { r ->
            emitWrappedColumns(declCols.mapIndexed { i, c ->
                val v = (get(r, c.string("key") ?: "") as? JsonPrimitive)?.contentOrNull ?: c.string("fallback") ?: ""
                TextRenderer.Column(render(v, vars), width(i), colAlign(c.string("align") ?: aligns.getOrNull(i)))
            })
        }
    }

    /**
     * Prints nothing for an empty column list. For example, cells that wrap to 3, 1 and 2 lines
     * give 3 printed lines.
     */
    private fun emitWrappedColumns(cols: List<TextRenderer.Column>) {
        if (cols.isEmpty()) return
        // An empty cell still gives one line, so a row of empty cells prints as one blank row.
        val wrapped = cols.map { twrap(it.text, it.width).ifEmpty { listOf("") } }
        val n = wrapped.maxOfOrNull { it.size } ?: 1
        for (i in 0 until n) {
            esc.line(trow(cols.mapIndexed { idx, c -> c.copy(text = wrapped[idx].getOrElse(i) { "" }) }))
        }
    }

    /**
     * Only sources starting with http, in any case, are loaded. Other sources print nothing.
     */
    private fun opImage(cmd: JsonObject, vars: JsonObject) {
        val src = render(cmd.string("src") ?: cmd.string("value") ?: "", vars)
        if (!src.startsWith("http", ignoreCase = true)) return
        // The cap passed to ImageCache is 200 when paper_width is exactly "58" and 240 otherwise.
        val maxW = if (vars.string("paper_width") == "58") 200 else 240
        // If loading or printing throws, runCatching swallows it, so the image is skipped without
        // reaching the catch in apply.
        runCatching {
            val raster = ImageCache.getOrLoad(src, maxW)
            esc.align(Align.CENTER)
            esc.raster(raster.widthDots, raster.heightDots, raster.bytes)
            esc.align(Align.LEFT)
        }
    }

    /**
     * The condition is a dot path into vars, read from "cond" or "when". Without a condition, or
     * when the chosen branch is not an array, nothing runs.
     */
    private fun opIf(cmd: JsonObject, vars: JsonObject) {
        val cond = cmd.string("cond") ?: cmd.string("when") ?: return
        // A false condition with no "else" does nothing.
        val branch = cmd[if (isTruthy(get(vars, cond))) "then" else "else"] as? JsonArray ?: return
        apply(branch, vars)
    }

    /**
     * Applies align, bold and size to the printer and records the width. It returns the width
     * scale clamped to 1..4, which callers pass to wrapScaled.
     */
    private fun styleScale(
        style: JsonObject?, dw: Int = 1, dh: Int = 1,
        dBold: Boolean = false, dAlign: Align = Align.LEFT,
    ): Int {
        val w = (style?.intOrNull("w") ?: dw).coerceIn(1, 4)
        val h = (style?.intOrNull("h") ?: dh).coerceIn(1, 4)
        val bold = style?.boolOrNull("bold") ?: dBold
        val a = style?.string("align")?.let { parseAlign(it) } ?: dAlign
        // Recording the width here keeps opLine's wrap width in line with the size just set.
        currentScaleW = w
        esc.align(a).bold(bold).size(w, h)
        return w
    }

    /**
     * Clears the width and bold set by styleScale, opBanner or opSize. Alignment is left as it is.
     */
    private fun resetStyle() {
        currentScaleW = 1
        esc.size().bold(false)
    }

    /** Replaces `{{path}}` placeholders with the primitive found at that path in [vars]. */
    internal fun render(template: String, vars: JsonObject): String {
        // Text without "{{" is returned unchanged and skips the regex.
        if (!template.contains("{{")) return template
        // Each placeholder is replaced with the primitive's content. A missing path, an object, an
        // array or JSON null all become "".
        return MUSTACHE.replace(template) { m ->
            (get(vars, m.groupValues[1]) as? JsonPrimitive)?.contentOrNull ?: ""
        }
    }

    /** Looks up a dot-separated path; null when any step is missing. */
    internal fun get(root: JsonObject, path: String): JsonElement? {
        // A path such as "store.name" reads vars.store.name. The walk stops with null as soon as a
        // step is not an object or lacks the key.
        var cur: JsonElement = root
        for (part in path.split('.')) {
            cur = (cur as? JsonObject)?.get(part) ?: return null
        }
        return cur
    }

    /**
     * Sets the line width used by most layouts: char_per_line when it is an integer from 20 to
     * 132, otherwise 32 for 58 mm paper and 46 for anything else. For example, 150 is ignored, and
     * paper_width "58" then gives 32.
     */
    internal fun paperCols(vars: JsonObject): Int {
        vars.intOrNull("char_per_line")?.takeIf { it in 20..132 }?.let { return it }
        return if ((vars.string("paper_width") ?: "80") == "58") 32 else 46
    }

    /**
     * Decides the "if" op: JSON null, "", "0" and "false" are false, and so are empty arrays and
     * objects. Any other value, including "no", is true.
     */
    internal fun isTruthy(v: JsonElement?): Boolean = when (v) {
        null -> false
        is JsonPrimitive -> {
            val c = v.contentOrNull
            !(c.isNullOrEmpty() || c == "0" || c == "false")
        }
        is JsonArray -> v.isNotEmpty()
        is JsonObject -> v.isNotEmpty()
    }

    /**
     * Null becomes 1. Values are held to 1..4, so 0 gives 1 and 8 gives 4.
     */
    internal fun clampScale(n: Int?): Int = (n ?: 1).coerceIn(1, 4)

    /**
     * Matches case-insensitively. Any unknown or empty value gives LEFT.
     */
    internal fun parseAlign(s: String): Align = when (s.lowercase()) {
        "center", "ct" -> Align.CENTER
        "right", "rt" -> Align.RIGHT
        else -> Align.LEFT
    }

    private fun Align.toRendererAlign(): TextRenderer.Align = when (this) {
        Align.CENTER -> TextRenderer.Align.CENTER
        Align.RIGHT -> TextRenderer.Align.RIGHT
        else -> TextRenderer.Align.LEFT
    }

    /**
     * Unlike fmtMoney, a non-numeric value is returned unchanged instead of as "-".
     */
    private fun formatMoney(s: String): String =
        try {
            String.format("%,.2f", s.toDouble())
        } catch (e: Exception) {
            s
        }

    /**
     * Only 0 and 2 decimal places are produced. Any nonzero digits value formats with two.
     */
    private fun fmtMoney(s: String?, digits: Int): String {
        val d = s?.toDoubleOrNull() ?: return "-"
        return if (digits == 0) String.format("%,.0f", d) else String.format("%,.2f", d)
    }

    /**
     * Whole quantities drop the decimals ("2.0" prints as "2"). Others get two places ("1.5"
     * prints as "1.50"). A missing value prints as "0".
     */
    private fun fmtQty(s: String?): String {
        val d = s?.toDoubleOrNull() ?: return "0"
        return if (!d.isInfinite() && d == floor(d)) d.toLong().toString() else String.format("%.2f", d)
    }

    /**
     * Returns a suffix with a leading space: "7" gives " 7%" and "7.5" gives " 7.5%". A missing,
     * non-numeric or zero rate gives "", so no percentage is added.
     */
    internal fun fmtPercent(s: String?): String {
        val d = s?.toDoubleOrNull() ?: return ""
        if (d == 0.0) return ""
        return if (d == floor(d)) " ${d.toLong()}%" else " $d%"
    }

    /**
     * Works like parseAlign but maps to TextRenderer's alignment. A null value counts as left.
     */
    private fun colAlign(s: String?): TextRenderer.Align = when ((s ?: "left").lowercase()) {
        "center", "ct" -> TextRenderer.Align.CENTER
        "right", "rt" -> TextRenderer.Align.RIGHT
        else -> TextRenderer.Align.LEFT
    }

    /**
     * Formats one item cell by its column key. Money keys print with no decimals, and unknown keys
     * return the raw string field.
     */
    internal fun itemCell(item: JsonObject, key: String): String { return when (key) {
        "unit_price" -> {
            // An explicit unit_price wins. Otherwise the price is divided by qty when qty is
            // positive: price 300 with qty 3 prints "100".
            item.numberAsString("unit_price")?.let { return fmtMoney(it, 0) }
            val qty = item.numberAsString("qty")?.toDoubleOrNull() ?: 0.0
            val price = item.numberAsString("price")?.toDoubleOrNull() ?: 0.0
            fmtMoney((if (qty > 0.0) price / qty else price).toString(), 0)
        }
        "qty" -> fmtQty(item.numberAsString("qty"))
        "name" -> item.string("name") ?: ""
        "unit" -> item.string("unit") ?: ""
        "price" -> fmtMoney(item.numberAsString("price"), 0)
        "line_total" -> fmtMoney(item.numberAsString("line_total") ?: item.numberAsString("price"), 0)
        else -> item.string(key) ?: ""
    } }

    companion object {
        /**
         * Matches placeholders such as {{ doc.no }}: word characters and dots, with optional
         * spaces inside the braces.
         */
        private val MUSTACHE = Regex("\\{\\{\\s*([\\w.]+)\\s*\\}\\}")
    }
}

// Lenient JSON accessors: never fail on missing, malformed or out-of-range values.
internal fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
/**
 * Only whole-number text parses, so "3.0", "3.5" and out-of-range values give null.
 */
internal fun JsonObject.intOrNull(key: String): Int? =
    (this[key] as? JsonPrimitive)?.contentOrNull?.toIntOrNull()

/**
 * "true", "1" and "yes" in any case are true. Every other value, or a missing key, is false.
 */
internal fun JsonObject.boolOrFalse(key: String): Boolean =
    when ((this[key] as? JsonPrimitive)?.contentOrNull?.lowercase()) {
        "true", "1", "yes" -> true
        else -> false
    }

/**
 * Unlike boolOrFalse, a missing or unrecognised value gives null, so callers can fall back to a
 * default such as true.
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
 * Elements that are not integers are dropped, so the array can be shorter than the JSON list.
 */
internal fun JsonObject.intArray(key: String): IntArray? =
    (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.toIntOrNull() }?.toIntArray()
