/*
 * Turns a JSON payload and a list of template ops into one HTML page sized to the printer's dot
 * width, and reports which ops it could not draw and whether a drawer kick was asked for. build
 * sends each op through draw, which either appends styled spans to a pending line buffer or writes
 * finished blocks, key/value lines and tables into the output buffer; every block writer flushes
 * the pending line first so inline text keeps its place. The running style fields stand for
 * printer state and affect only spans made after they change; styled, opBanner and opFooter reset
 * part of that state. result closes the last line and wraps the body in a stylesheet whose kv, lc,
 * hr and table rules the helpers rely on. The companion builds the shift report and the test page
 * on their own instances and holds the money and escaping helpers.
 */
package com.garmenix.printer.agent.escpos

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * Builds a receipt as HTML from the template `commands` (the ops [TemplateInterpreter] prints),
 * for [HtmlRasterizer] to draw at the paper's dot width. Ops it cannot draw (QR, barcode, raw
 * bytes, unknown ops) are listed in [Result.unsupported] so the job prints natively instead.
 */
class HtmlReceiptBuilder(private val payload: JsonObject) {

    /** The page and its width in CSS px (= printer dots); a non-empty [unsupported] means "print natively". */
    data class Result(
        val html: String,
        val widthPx: Int,
        val unsupported: List<String>,
        val drawerRequested: Boolean,
    )

    /** 58 mm paper → 384 px, anything else → 576 px. */
    private val widthPx = RasterEncoder.dotsForPaper(payload.string("paper_width"))

    /** Base font size in px, about one character column of the native layout. */
    internal val baseFont: Int = if (widthPx <= 384) 20 else 24

    /** The interpreter whose placeholder, path, alignment and cell rules the page shares. */
    private val tpl = TemplateInterpreter(EscPos("utf-8"))

    /**
     * Finished body markup; result wraps it in the full page.
     */
    private val out = StringBuilder()

    /** Spans of "text" ops waiting for the line end. */
    private val pending = StringBuilder()
    /**
     * Op names that were not drawn, in order and with repeats; result removes the repeats.
     */
    private val unsupported = mutableListOf<String>()
    /**
     * Set by a "drawer" op; nothing is drawn for it on the page.
     */
    private var drawerRequested = false

    // Running style, as the ESC/POS state it stands for.
    private var align = "left"
    private var bold = false
    private var underline = false
    private var invert = false
    /**
     * Font multiplier for each new span: 2 makes text baseFont*2 px, so 40 px on 58 mm paper.
     */
    private var scale = 1

    /**
     * out, pending and the style fields persist, so a second call on the same instance appends to
     * the first page.
     */
    fun build(commands: JsonArray): Result {
        run(commands)
        return result()
    }

    private fun run(commands: JsonArray) {
        for (el in commands) {
            // Entries that are not objects, or that have no op, are skipped and are not listed as
            // unsupported.
            val cmd = el as? JsonObject ?: continue
            val op = cmd.string("op") ?: continue
            // An op that is not drawn, or fails, sends the whole job to the native path.
            val drawn = try { draw(op, cmd) } catch (e: Exception) { false }
            if (!drawn) unsupported += op
        }
    }

    /**
     * Returns true for every listed op, including those that draw nothing, and false only for
     * unknown names; ops nested in an "if" report their own failures through run.
     */
    private fun draw(op: String, cmd: JsonObject): Boolean {
        when (op) {
            "text" -> pending.append(span(tpl.render(cmd.string("value") ?: cmd.string("text") ?: "", payload)))
            "line" -> { pending.append(span(tpl.render(cmd.string("value") ?: cmd.string("text") ?: "", payload))); endLine() }
            "lf" -> endLine()
            "feed" -> repeat((cmd.intOrNull("lines") ?: 1).coerceAtLeast(1)) { endLine() }
            "sep" -> sep()
            "align" -> align = cssAlign(cmd.string("align") ?: cmd.string("value"))
            "bold" -> bold = cmd.boolOrFalse("on") || cmd.boolOrFalse("value")
            "underline" -> underline = cmd.boolOrFalse("on") || cmd.boolOrFalse("value")
            "invert" -> invert = cmd.boolOrFalse("on") || cmd.boolOrFalse("value")
            // Zero-based like the native op: 0 is normal, an absent value doubles.
            "size" -> scale = maxOf(cmd.intOrNull("w") ?: cmd.intOrNull("width") ?: 1, cmd.intOrNull("h") ?: cmd.intOrNull("height") ?: 1) + 1
            // The cut comes after the image; fonts are fixed.
            "cut", "font" -> Unit
            "drawer" -> drawerRequested = true
            "if" -> opIf(cmd)
            "header" -> opHeader(cmd)
            "doc_kind_banner" -> opDocKindBanner(cmd)
            "doc_meta" -> opDocMeta()
            "venue" -> opVenue()
            "customer" -> opCustomer()
            "items_table" -> opItemsTable(cmd)
            "discounts_inline" -> opDiscountsInline()
            "totals" -> opTotals(cmd)
            "payments_v2" -> (payload["payments_v2"] as? JsonArray)?.forEach { p ->
                (p as? JsonObject)?.let { kv(it.string("label") ?: "", fmtMoney(it.numberAsString("amount") ?: "0", 2)) }
            }
            "multi_currency" -> opMultiCurrency()
            "footer" -> opFooter(cmd)
            "banner" -> opBanner(cmd)
            "row" -> opRow(cmd)
            "table" -> opTable(cmd)
            "image" -> opImage(cmd)
            else -> return false
        }
        return true
    }

    // ---------------------------------------------------------- page parts

    private fun span(text: String): String = "<span style=\"font-size:${baseFont * scale}px;" +
        (if (bold) "font-weight:700;" else "") + (if (underline) "text-decoration:underline;" else "") +
        (if (invert) "background:#000;color:#fff;" else "") + "\">" + esc(text) + "</span>"

    /** Ends the current line; an empty line keeps its height. */
    private fun endLine() {
        // An empty pending buffer becomes a no-break space, so a blank "lf" or "feed" still takes
        // one line of height; the div takes the alignment in force at line end, so an "align" op
        // before the line end applies to the whole line.
        out.append("<div style=\"text-align:$align\">").append(pending.ifEmpty { "&nbsp;" }).append("</div>")
        // Clearing the buffer after each line keeps spans made later out of the line just written.
        pending.setLength(0)
    }

    private fun flush() {
        // Writes nothing when no text is pending, so block writers add no blank line.
        if (pending.isNotEmpty()) endLine()
    }

    /** Dashed full-width rule. */
    internal fun sep() {
        // Pending text is closed as its own line first so it stays above the rule.
        flush()
        out.append("<hr>")
    }

    /**
     * Uses its own align, bold and scale arguments, not the running style, so a block looks the
     * same whatever ops came before it.
     */
    private fun block(text: String, align: String = "left", bold: Boolean = false, scale: Int = 1) {
        flush()
        out.append("<div style=\"text-align:$align;font-size:${baseFont * scale}px;${if (bold) "font-weight:700;" else ""}\">")
            .append(esc(text)).append("</div>")
    }

    /** Label on the left, value on the right of the same line. */
    private fun kv(label: String, value: String, bold: Boolean = false) {
        flush()
        // In result's stylesheet kv is a flex row whose first span grows and whose last span is
        // right-aligned, which pushes the value to the right edge.
        out.append(if (bold) "<div class=\"kv b\">" else "<div class=\"kv\">")
            .append("<span>").append(esc(label)).append("</span><span>").append(esc(value)).append("</span></div>")
    }

    /** Label, count and amount columns (shift report). */
    private fun lcRow(label: String, count: String, amount: String, bold: Boolean) {
        flush()
        // The stylesheet gives lc rows a 3.5em count column and a 7em amount column, both
        // right-aligned; the label takes the rest.
        out.append(if (bold) "<div class=\"lc b\">" else "<div class=\"lc\">")
        listOf(label, count, amount).forEach { out.append("<span>").append(esc(it)).append("</span>") }
        out.append("</div>")
    }

    /** A [block] in the command's `style` (w/h 1–4, bold, align); the running style is reset after it. */
    private fun styled(text: String, style: JsonObject?, dScale: Int = 1, dBold: Boolean = false, dAlign: String = "center") {
        // Width and height each default to dScale and are clamped to 1..4; the larger wins because
        // a block has one font size, so w 3 and h 1 draw at 3 times the base.
        val w = (style?.intOrNull("w") ?: dScale).coerceIn(1, 4)
        val h = (style?.intOrNull("h") ?: dScale).coerceIn(1, 4)
        block(text, style?.string("align")?.let { cssAlign(it) } ?: dAlign, style?.boolOrNull("bold") ?: dBold, maxOf(w, h))
        // Only align, bold and scale are reset here; underline and invert keep their running
        // values.
        resetStyle()
    }

    private fun resetStyle() {
        align = "left"
        bold = false
        scale = 1
    }

    /** Opens a table whose columns take [widths] character columns of the paper. */
    private fun tableOpen(widths: List<Int>) {
        // A table starts a new block, so pending text is closed first.
        flush()
        // Kept at 1 or more so empty or all-zero widths cannot divide by zero below.
        val sum = widths.sum().coerceAtLeast(1)
        // The table width is the share of paper columns the widths take, capped at 100%; widths 10
        // and 10 on 48-column paper give 20*100/48 = 41%.
        out.append("<table style=\"width:${minOf(100, sum * 100 / tpl.paperCols(payload))}%\"><colgroup>")
        // Each column gets its share of the sum as a percent of the table, so widths 30 and 10
        // give 75% and 25%.
        widths.forEach { out.append("<col style=\"width:${it * 100.0 / sum}%\">") }
        out.append("</colgroup>")
    }

    /**
     * Missing aligns default to left and each cell is escaped; the style goes on the row, so a
     * font size set there applies to every cell.
     */
    private fun tr(sb: StringBuilder, cells: List<String>, aligns: List<String>, style: String = "") {
        sb.append("<tr style=\"$style\">")
        cells.forEachIndexed { i, t ->
            sb.append("<td style=\"text-align:${aligns.getOrElse(i) { "left" }}\">").append(esc(t)).append("</td>")
        }
        sb.append("</tr>")
    }

    // ---------------------------------------------------------- ops

    private fun opIf(cmd: JsonObject) {
        // "cond" wins over "when"; with neither, the op draws nothing but still counts as drawn.
        val cond = cmd.string("cond") ?: cmd.string("when") ?: return
        // Picks the then or else branch by whether the value at the cond path in the payload is
        // truthy; a missing branch is not an error. Nested ops go back through run, so they share
        // the running style and their unsupported names are listed too.
        val branch = cmd[if (tpl.isTruthy(tpl.get(payload, cond))) "then" else "else"] as? JsonArray ?: return
        run(branch)
    }

    private fun opHeader(cmd: JsonObject) {
        val store = payload["store"] as? JsonObject
        val text = payload["text"] as? JsonObject
        // The name comes from the store object, then the legacy text block, then the top-level
        // field; a blank name skips the whole header, address and phone included.
        val name = store?.string("name") ?: text?.string("store_name") ?: payload.string("store_name") ?: ""
        if (name.isBlank()) return
        // Defaults to double size, bold and centred; styled then resets align, bold and scale.
        styled(name.trim(), cmd["style"] as? JsonObject, dScale = 2, dBold = true)
        val phone = (store?.string("phone") ?: text?.string("store_concact"))?.trim()?.takeIf { it.isNotEmpty() }
        // Each present line is trimmed, blank ones are dropped, and the rest are drawn as centred
        // blocks; receipt_header is split on newlines so each of its lines is its own block.
        val taxId = store?.string("tax_id")?.takeIf { it.isNotEmpty() }
        (
            listOfNotNull(
                store?.string("address") ?: text?.string("store_addr"),
                phone?.let { "โทร. $it" },
                store?.string("email"),
                taxId?.let { "เลขประจำตัวผู้เสียภาษี $it" + (store.string("branch")?.let { b -> " ($b)" } ?: "") },
            ) + (store?.string("receipt_header")?.split("\n") ?: emptyList())
        ).map { it.trim() }.filter { it.isNotEmpty() }.forEach { block(it, align = "center") }
    }

    private fun opDocKindBanner(cmd: JsonObject) {
        val doc = payload["doc"] as? JsonObject
        // Explicit text beats the doc kind_label; otherwise a legacy text type of "temp" picks the
        // bill label and any other value the receipt label.
        val label = cmd.string("text") ?: doc?.string("kind_label")
            ?: if ((payload["text"] as? JsonObject)?.string("type") == "temp") "ใบเรียกเก็บเงิน" else "ใบเสร็จรับเงิน"
        // Rules above and below frame the banner.
        sep()
        styled(label, cmd["style"] as? JsonObject, dBold = true)
        sep()
    }

    private fun opDocMeta() {
        val doc = payload["doc"] as? JsonObject
        val text = payload["text"] as? JsonObject
        // Each field prefers the doc object, then text, then the top level; kvIfAny drops null or
        // empty values, so a missing field leaves no line.
        kvIfAny("เลขที่ใบเสร็จ", doc?.string("no") ?: text?.string("invoice_id") ?: payload.string("invoice_id"))
        kvIfAny("วันที่", doc?.string("issued_at") ?: text?.string("invoice_date") ?: payload.string("invoice_date"))
        kvIfAny("อ้างอิง", doc?.string("ref_no"))
    }

    private fun kvIfAny(label: String, value: String?) {
        if (!value.isNullOrEmpty()) kv(label, value)
    }

    private fun opVenue() {
        val venue = payload["venue"] as? JsonObject
        val text = payload["text"] as? JsonObject
        // Retail payloads get no table line; kind takes precedence over the legacy text type.
        if ((payload.string("kind") ?: text?.string("type")) == "retail") return
        // The venue seat_position wins; otherwise a legacy seat_position_id of "1" means takeaway,
        // and any other value, absent included, means dine-in.
        val seatPos = venue?.string("seat_position")
            ?: if (text?.string("seat_position_id") == "1") "takeaway" else "dine_in"
        // Takeaway prints a fixed label in place of the table number.
        if (seatPos == "takeaway") kv("โต๊ะ", "สั่งกลับบ้าน")
        else kvIfAny("โต๊ะ", venue?.string("table") ?: text?.string("invoice_table"))
    }

    private fun opCustomer() {
        val customer = payload["customer"] as? JsonObject
        val text = payload["text"] as? JsonObject
        // With a customer object only its show flag counts; otherwise the legacy show_customer
        // must be the string "1".
        val show = if (customer != null) customer.boolOrFalse("show") else text?.string("show_customer") == "1"
        if (!show) return
        kvIfAny("ชื่อลูกค้า", customer?.string("name") ?: text?.string("invoice_customer_name"))
        kvIfAny("ติดต่อ", customer?.string("contact") ?: text?.string("invoice_customer_contact"))
        kvIfAny("เลขผู้เสียภาษี", customer?.string("tax_id"))
        val count = customer?.string("count") ?: text?.string("invoice_customer_count")
        // The head count is left out for retail and for the literal "0"; an empty count also
        // prints nothing through kvIfAny.
        if ((payload.string("kind") ?: text?.string("type")) != "retail" && count != "0") {
            kvIfAny("จำนวนลูกค้า", count?.takeIf { it.isNotEmpty() }?.let { "$it คน" })
        }
        kvIfAny("พนักงาน", (payload["operator"] as? JsonObject)?.string("cashier") ?: text?.string("cashier"))
    }

    /** Items as table rows at the item scale; modifiers and the note follow as indented rows. */
    private fun opItemsTable(cmd: JsonObject) {
        val items = payload["items"] as? JsonArray ?: return
        if (items.isEmpty()) return
        // columns wins over cols; with neither, or with no object entries, the op draws nothing
        // but counts as drawn.
        val cols = ((cmd["columns"] as? JsonArray) ?: (cmd["cols"] as? JsonArray) ?: return).mapNotNull { it as? JsonObject }
        if (cols.isEmpty()) return
        val aligns = cols.map { cssAlign(it.string("align")) }
        // Item and option sizes come from the op, then the payload's kot settings, then 1; each is
        // bounded by clampScale and multiplied by baseFont.
        val itemPx = baseFont * tpl.clampScale(cmd.intOrNull("item_scale") ?: payload.intOrNull("kot_item_scale") ?: 1)
        val optPx = baseFont * tpl.clampScale(cmd.intOrNull("option_scale") ?: payload.intOrNull("kot_option_scale") ?: 1)
        // Rows are gathered here first because tableOpen must write the colgroup before them; the
        // table is opened only after every row is built.
        val trs = StringBuilder()
        // The header row shows unless the op, or else the payload, turns it off.
        if (cmd.boolOrNull("show_header") ?: payload.boolOrNull("kot_show_header") ?: true) {
            val boldHdr = (cmd["style"] as? JsonObject)?.boolOrNull("bold") ?: true
            // Header text prefers header, then label, then key; header cells are bold unless
            // style.bold is false.
            tr(trs, cols.map { c -> c.string("header") ?: c.string("label") ?: c.string("key") ?: "" }, aligns,
                if (boldHdr) "font-weight:700;" else "")
        }
        // The note writer appends to the same row buffer, so modifier and note rows sit under
        // their item inside the table.
        val note = noteRowWriter(trs, cols, this, optPx)
        items.forEach { el ->
            val item = el as? JsonObject ?: return@forEach
            // A first column with no key falls back to the item name; later keyless columns pass
            // an empty key to itemCell.
            tr(trs, cols.mapIndexed { i, c -> tpl.itemCell(item, c.string("key") ?: if (i == 0) "name" else "") }, aligns,
                "font-size:${itemPx}px;")
            (item["modifiers"] as? JsonArray)?.forEach { m ->
                val mn = (m as? JsonObject)?.string("name") ?: (m as? JsonPrimitive)?.contentOrNull ?: ""
                // Modifiers may be objects with a name or plain strings; empty names are skipped
                // and the rest get a "+ " prefix.
                if (mn.isNotEmpty()) note("+ $mn")
            }
            // A non-empty item note follows its modifiers with a "* " prefix.
            item.string("note")?.takeIf { it.isNotEmpty() }?.let { note("* $it") }
        }
        // Columns without a width take 10 character columns each.
        tableOpen(cols.map { it.intOrNull("width") ?: 10 })
        out.append(trs).append("</table>")
    }

    private fun opDiscountsInline() {
        (payload["discounts"] as? JsonArray)?.forEach { d ->
            val obj = d as? JsonObject ?: return@forEach
            // amount wins over price and entries with neither are skipped; the value prints with a
            // leading minus, so 50 shows as -50.00.
            val price = obj.numberAsString("amount") ?: obj.numberAsString("price") ?: return@forEach
            kv("[ลด] ${obj.string("name") ?: ""}" + (obj.string("code")?.let { " ($it)" } ?: ""), "-${fmtMoney(price, 2)}")
        }
    }

    /** The `charges` breakdown (or the legacy `text` totals block), then the payment rows. */
    private fun opTotals(cmd: JsonObject) {
        val text = payload["text"] as? JsonObject
        val charges = payload["charges"] as? JsonObject
        val bold = (cmd["style"] as? JsonObject)?.boolOrNull("bold") ?: true
        // Payments prefer payments_v2 and fall back to text.payments; entries that are not objects
        // are dropped.
        val payments = ((payload["payments_v2"] as? JsonArray) ?: (text?.get("payments") as? JsonArray) ?: JsonArray(emptyList()))
            .mapNotNull { it as? JsonObject }
        // The breakdown comes from charges when present, else from the text block only if it sets
        // use_totals_block.
        val block = charges ?: text?.takeIf { it.boolOrFalse("use_totals_block") }
        if (block != null) {
            sep()
            block.numberAsString("subtotal")?.let { kv("ยอดรวม", fmtMoney(it, 2)) }
            // Discount lines appear only in the charges layout; zero or unreadable amounts are
            // left out.
            if (charges != null) (payload["discounts"] as? JsonArray)?.forEach { el ->
                val d = el as? JsonObject ?: return@forEach
                val amt = d.numberAsString("amount")?.toDoubleOrNull() ?: 0.0
                if (amt != 0.0) kv("ส่วนลด ${d.string("name") ?: ""}", "-" + fmtMoney(amt.toString(), 2))
            }
            (block["service_charge"] as? JsonObject)?.let { fee(it, "ค่าบริการ", "") }
            (block["vat"] as? JsonObject)?.let {
                // The "included" tag is added only to VAT read from charges.
                fee(it, "ภาษีมูลค่าเพิ่ม", if (charges != null && it.boolOrFalse("included")) " (รวมแล้ว)" else "")
            }
            // Rounding shows only from charges and only when non-zero; it keeps its sign.
            charges?.numberAsString("rounding")?.toDoubleOrNull()?.takeIf { it != 0.0 }
                ?.let { kv("ปัดเศษ", fmtMoney(it.toString(), 2)) }
            sep()
            // The net total is bold unless style.bold is false.
            block.numberAsString("total")?.let { kv("ยอดสุทธิ", fmtMoney(it, 2), bold) }
        }
        if (charges != null) {
            // Fee and total lines were already printed from charges.
            val real = payments.filterNot { FEE_NAME.containsMatchIn(it.string("label") ?: it.string("payment_name") ?: "") }
            // A rule is drawn only if at least one payment is left after the filter.
            if (real.isNotEmpty()) sep()
            real.forEach {
                // This layout prefers label and amount; the legacy loop below prefers payment_name
                // and payment_amount. Both fall back to the other key, and a missing amount prints
                // "-".
                kv(it.string("label") ?: it.string("payment_name") ?: "",
                    fmtMoney(it.numberAsString("amount") ?: it.numberAsString("payment_amount"), 2))
            }
            // Returning here keeps the legacy loop from printing the payments a second time.
            return
        }
        if (payments.isNotEmpty()) sep()
        payments.forEach {
            kv(it.string("payment_name") ?: it.string("label") ?: "",
                fmtMoney(it.numberAsString("payment_amount") ?: it.numberAsString("amount"), 2))
        }
    }

    /** A service-charge or VAT row with its rate; zero amounts are left out. */
    private fun fee(f: JsonObject, defaultLabel: String, tag: String) {
        // A null, zero or unreadable amount skips the row; the rate text from fmtPercent sits
        // between the label and the tag.
        val a = f.numberAsString("amount")?.toDoubleOrNull()
        if (a == null || a == 0.0) return
        kv((f.string("label") ?: defaultLabel) + tpl.fmtPercent(f.numberAsString("rate_percent")) + tag, fmtMoney(a.toString(), 2))
    }

    private fun opMultiCurrency() {
        val fcs = payload["multi_currency"] as? JsonArray ?: return
        if (fcs.isEmpty()) return
        // endLine always writes a line, blank if nothing is pending, which leaves a gap before the
        // rule.
        endLine()
        sep()
        fcs.forEach { f ->
            val obj = f as? JsonObject ?: return@forEach
            val code = obj.string("code") ?: obj.string("currency") ?: ""
            val amount = obj.numberAsString("amount") ?: return@forEach
            // Entries whose amount is missing or not numeric are skipped, so fmtMoney's "-" never
            // shows here.
            if (amount.toDoubleOrNull() == null) return@forEach
            // LAK amounts show no decimals and every other code two; each line is right-aligned
            // with a "~ " prefix.
            block("~ ${fmtMoney(amount, if (code == "LAK") 0 else 2)} $code", align = "right")
        }
    }

    private fun opFooter(cmd: JsonObject) {
        val footer = payload["footer"] as? JsonObject ?: return
        footer.string("thanks")?.let {
            // A line, blank if nothing is pending, is closed before the thanks block.
            endLine()
            styled(it, cmd["style"] as? JsonObject, dBold = true)
        }
        (footer["extra_lines"] as? JsonArray)?.forEach { l ->
            (l as? JsonPrimitive)?.contentOrNull?.let { block(it, align = "center") }
        }
        // Leaves the running alignment at left even when no thanks line was drawn.
        align = "left"
    }

    private fun opBanner(cmd: JsonObject) {
        // Placeholders are filled first; an empty result draws nothing.
        val text = tpl.render(cmd.string("text") ?: "", payload)
        if (text.isEmpty()) return
        val style = cmd["style"] as? JsonObject
        // Style values win over the op's own w and h, then 1; clampScale bounds each and the
        // larger sets the font size.
        val w = tpl.clampScale(style?.intOrNull("w") ?: cmd.intOrNull("w") ?: 1)
        val h = tpl.clampScale(style?.intOrNull("h") ?: cmd.intOrNull("h") ?: 1)
        // Centred and bold unless the style or the op says otherwise.
        block(text, cssAlign(style?.string("align") ?: cmd.string("align") ?: "center"),
            style?.boolOrNull("bold") ?: cmd.boolOrNull("bold") ?: true, maxOf(w, h))
        resetStyle()
    }

    private fun opRow(cmd: JsonObject) {
        val items = ((cmd["cols"] as? JsonArray) ?: (cmd["columns"] as? JsonArray) ?: return).mapNotNull { it as? JsonObject }
        if (items.isEmpty()) return
        val texts = items.map { tpl.render(it.string("text") ?: "", payload) }
        // Two columns of width at most 1 form a key/value pair.
        if (items.size == 2 && items.all { (it.intOrNull("width") ?: 99) <= 1 }) return kv(texts[0], texts[1])
        // Columns without a width share the paper columns equally, at least 1 each; three columns
        // on 48-column paper get 16 each.
        val per = maxOf(1, tpl.paperCols(payload) / items.size)
        tableOpen(items.map { it.intOrNull("width") ?: per })
        // Unlike items_table, the row is written straight into the output after tableOpen.
        tr(out, texts, items.map { cssAlign(it.string("align")) })
        out.append("</table>")
    }

    private fun opTable(cmd: JsonObject) {
        // rows may be a literal array or a string path looked up in the payload; anything else
        // gives no rows, but the header still prints.
        val rows = when (val rowsEl = cmd["rows"]) {
            is JsonArray -> rowsEl.mapNotNull { it as? JsonObject }
            is JsonPrimitive -> (tpl.get(payload, rowsEl.contentOrNull ?: "") as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
            else -> emptyList()
        }
        val widths = (cmd["widths"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.toIntOrNull() } ?: emptyList()
        val aligns = (cmd["aligns"] as? JsonArray)?.map { (it as? JsonPrimitive)?.contentOrNull ?: "left" } ?: emptyList()
        val header = (cmd["header"] as? JsonArray)?.map { (it as? JsonPrimitive)?.contentOrNull ?: "" }
        val declCols = (cmd["cols"] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
        // The column count is the larger of the header and cols sizes; with neither the op draws
        // nothing.
        val n = maxOf(header?.size ?: 0, declCols.size)
        if (n == 0) return
        // Missing widths default to 10.
        tableOpen(List(n) { widths.getOrElse(it) { 10 } })
        // Header cells take their alignment from aligns by position.
        header?.let { h -> tr(out, h, h.indices.map { cssAlign(aligns.getOrNull(it)) }, "font-weight:700;") }
        rows.forEach { r ->
            tr(out, declCols.map { c ->
                tpl.render((tpl.get(r, c.string("key") ?: "") as? JsonPrimitive)?.contentOrNull ?: c.string("fallback") ?: "", payload)
            }, declCols.mapIndexed { i, c -> cssAlign(c.string("align") ?: aligns.getOrNull(i)) })
        }
        out.append("</table>")
    }

    /** An http(s) image, centred, 200 px wide at most on 58 mm paper and 240 px otherwise. */
    private fun opImage(cmd: JsonObject) {
        // Only sources starting with "http", in any case, are drawn; any other source leaves no
        // output but counts as drawn.
        val src = tpl.render(cmd.string("src") ?: cmd.string("value") ?: "", payload)
        if (!src.startsWith("http", ignoreCase = true)) return
        // Only the literal "58" gets the narrow cap; every other paper width gets 240 px.
        val maxW = if (payload.string("paper_width") == "58") 200 else 240
        flush()
        out.append("<div style=\"text-align:center\"><img src=\"").append(esc(src))
            .append("\" style=\"max-width:${maxW}px\"></div>")
    }

    /**
     * Goes through the interpreter's align parser so both paths accept the same spellings; the
     * enum name, lowercased, becomes the CSS value.
     */
    private fun cssAlign(s: String?): String = tpl.parseAlign(s ?: "left").name.lowercase()

    private fun result(): Result {
        // Closes any pending text so the last line is written.
        flush()
        // The installed data-URI font CSS wins; without it the asset URLs are used.
        val html = "<!doctype html><html><head><meta charset=\"utf-8\"><style>" + (fontFaceCss ?: ASSET_FONT_CSS) +
            "html,body{margin:0;padding:0;background:#fff;color:#000}" +
            "body{width:${widthPx}px;font-family:'Sarabun';font-size:${baseFont}px;line-height:1.35;word-break:break-word}" +
            "hr{border:0;border-top:2px dashed #000;margin:4px 0}.b{font-weight:700}" +
            ".kv,.lc{display:flex}.kv>span:first-child,.lc>span:first-child{flex:1}" +
            ".kv>span:last-child{text-align:right;padding-left:8px}" +
            ".lc>span:nth-child(2){width:3.5em;text-align:right}.lc>span:nth-child(3){width:7em;text-align:right}" +
            "table{border-collapse:collapse;table-layout:fixed}td{padding:0;vertical-align:top}" +
            "</style></head><body>" + out + "</body></html>"
        // Repeated op names are removed, keeping the order each was first seen.
        return Result(html, widthPx, unsupported.distinct(), drawerRequested)
    }

    companion object {
        /** Sarabun @font-face CSS with the fonts as data URIs; GarmeNixApp installs it at start. */
        @Volatile
        var fontFaceCss: String? = null

        /** Used when [fontFaceCss] is not installed: the same fonts from the app assets. */
        private const val ASSET_FONT_CSS =
            "@font-face{font-family:'Sarabun';src:url('fonts/Sarabun-SemiBold.ttf');font-weight:400;}\n" +
                "@font-face{font-family:'Sarabun';src:url('fonts/Sarabun-Bold.ttf');font-weight:700;}\n"

        /** Payment rows whose label names a fee or total already printed from `charges`. */
        private val FEE_NAME = "(ภาษี|vat|service.*charge|เซอร์วิส|ค่าบริการ|รวมทั้งสิ้น|ยอดสุทธิ|grand.*total)"
            .toRegex(RegexOption.IGNORE_CASE)

        /**
         * Matches two or more spaces; single spaces stay so text can still wrap.
         */
        private val SPACE_RUN = Regex(" {2,}")

        /** Shift report page: header, summary and detail amounts, then the row/total sections. */
        fun buildShiftReportHtml(payload: JsonObject): Result {
            val b = HtmlReceiptBuilder(payload)
            // A payload with no report object is read as the report itself.
            val report = payload["report"] as? JsonObject ?: payload
            val header = report["header"] as? JsonObject
            val summary = report["summary"] as? JsonObject
            val detail = report["detail"] as? JsonObject
            val fmt = shiftMoneyFormatter
            val fmtN = shiftPlainNumberFormatter
            // kvIf prints nothing for missing or null fields; money fields use fmt and counts use
            // fmtN.
            val kvIf = kvIfWriter({ l, v, bold -> b.kv(l, v, bold) }, fmt, fmtN)
            // Each section title is framed by rules above and below.
            val sectionTitle: (String) -> Unit = { t ->
                b.sep()
                b.block(t, align = "center", bold = true)
                b.sep()
            }
            val noData = { b.block("- ไม่มีข้อมูล -", align = "center") }
            val lcRow: (String, String, String, Boolean) -> Unit = { l, c, a, bold -> b.lcRow(l, c, a, bold) }
            val table = tableSectionRenderer(b, sectionTitle, noData, lcRow, fmtN, fmt)
            // channels gets the type label map; the other sections go through table with their own
            // label key.
            val channels = channelsSectionRenderer(b, sectionTitle, noData, lcRow, fmtN, fmt, CHANNEL_TYPE_LABEL)

            // The store name is drawn at double size, bold and centred, only if it is not blank.
            header?.string("store_name")?.takeIf { it.isNotBlank() }?.let { b.block(it, "center", true, 2) }
            b.block("รายงานสรุปยอดขาย", align = "center", bold = true)
            // The shift number falls back to the payload's shift object.
            b.kvIfAny("เลขกะ", header?.string("shift_number") ?: (payload["shift"] as? JsonObject)?.string("shift_number"))
            b.kvIfAny("พิมพ์โดย", header?.string("printed_by"))
            b.kvIfAny("วันที่พิมพ์", header?.string("printed_at"))
            // Joins the non-blank from and to values with " ~ "; an empty join is skipped by
            // kvIfAny.
            b.kvIfAny("ช่วงเวลา", listOfNotNull(header?.string("period_from"), header?.string("period_to"))
                .filter { it.isNotBlank() }.joinToString(" ~ "))

            sectionTitle("สรุปยอดขาย")
            kvIf("รวมยอดเงินที่ได้รับ", summary?.get("total_received"), true)
            kvIf("ทานที่ร้าน", summary?.get("dine_in_sales"), true)
            kvIf("กลับบ้าน", summary?.get("takeaway_pickup_sales"), true)
            kvIf("จัดส่ง", summary?.get("takeaway_delivery_sales"), true)
            kvIf("จำนวนบิลทั้งหมด", summary?.get("total_invoices"), false)
            kvIf("บิลยกเลิก", summary?.get("voided_invoices"), false)
            kvIf("จำนวนลูกค้า", summary?.get("total_customers"), false)

            sectionTitle("รายละเอียด")
            kvIf("ยอดขายรวม", detail?.get("gross_sales"), true)
            kvIf("รวมส่วนลด", detail?.get("total_discounts"), true)
            kvIf("ค่าบริการ", detail?.get("total_service_charge"), true)
            kvIf("เก็บเงินเพิ่ม", detail?.get("total_other_charges"), true)
            kvIf("ภาษี", detail?.get("total_vat"), true)
            kvIf("ปัดเศษ", detail?.get("total_rounding"), true)
            kvIf("รับสุทธิ", detail?.get("net_received"), true)

            (report["channels"] as? JsonObject)?.let { channels("ยอดขายตามช่องทาง", it) }
            // Each triple names the title, the report key and the row label key; a section missing
            // from the report prints nothing, not even its title.
            listOf(
                Triple("การชำระเงิน", "payments", "name"),
                Triple("เงินเข้า / เงินออก", "cash_flow", "label"),
                Triple("ส่วนลด", "discounts", "label"),
                Triple("เก็บเงินเพิ่ม", "extra_charges", "label"),
                Triple("ประเภทรายการ", "categories", "name"),
                Triple("เมนูย่อย", "sub_items", "name"),
            ).forEach { (title, key, labelKey) -> (report[key] as? JsonObject)?.let { table(title, it, labelKey) } }

            b.sep()
            b.block("จบรายงาน", align = "center")
            // result closes any pending line before the page is wrapped.
            return b.result()
        }

        /** Test page for a raster printer on [paperWidth] ("58" or "80") paper. */
        fun buildTestHtml(paperWidth: String?): Result {
            val b = HtmlReceiptBuilder(buildJsonObject { put("paper_width", paperWidth) })
            b.block("ทดสอบปริ้น", align = "center", bold = true, scale = 2)
            b.block("SampleTill", align = "center")
            b.sep()
            // Shows the dot width chosen for the given paper.
            b.kv("Mode", "raster ${b.widthPx} dots")
            // A null paper width shows as 80.
            b.kv("Paper", "${paperWidth ?: "80"} mm")
            b.block("ภาษาไทย กขค ๑๒๓ ฿1,234.50")
            b.block("ตัวหนา ABC 123", bold = true)
            b.sep()
            return b.result()
        }

        /** Thousands-separated money at [digits] decimals; null or non-numeric text gives "-". */
        fun fmtMoney(s: String?, digits: Int): String {
            // Null or non-numeric text gives "-" instead of throwing.
            val d = s?.toDoubleOrNull() ?: return "-"
            // String.format without a locale uses the JVM default locale for the grouping and
            // decimal marks, so under an English locale "1234.5" at 2 digits gives 1,234.50.
            return String.format("%,.${digits}f", d)
        }

        /** HTML-escapes [s]; runs of spaces become no-break spaces so padding keeps its width. */
        fun esc(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&#39;").replace(SPACE_RUN, NBSP_REPLACER)
    }
}
