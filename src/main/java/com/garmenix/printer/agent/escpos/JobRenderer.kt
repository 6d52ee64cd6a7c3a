/*
 * Turns a job type plus its JSON payload into calls on the EscPos builder for receipts, kitchen
 * slips, shift reports, QR slips, test pages, code page calibration and a generic fallback. render
 * first sets the per-job fields wide and jobCols, which center, pair, row and wideCols all read,
 * so these helpers give correct layout only after render has run for the current job. Each layout
 * method reads the payload through tolerant accessors that accept numbers sent as strings. It then
 * emits output through a small set of helpers. In padded mode those helpers build fixed-width text
 * columns through TextRenderer.row; in wide mode they place values at absolute dot positions
 * through wideCols.
 */
package com.garmenix.printer.agent.escpos

import com.garmenix.printer.agent.printer.PrinterConfig
import timber.log.Timber
import java.text.DecimalFormat
import kotlin.math.abs
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Renders a print job (`type` + `data`) into ESC/POS commands for thermal printers.
 */
class JobRenderer(private val esc: EscPos) {

    /** True when the printer encoding is UTF-8; layout then uses dot positions instead of padded columns. */
    private var wide: Boolean = false

    /** Character columns of the current job, taken from `char_per_line` or `paper_width` (58 → 32, otherwise 46). */
    private var jobCols: Int = 46

    /**
     * Both mode fields are overwritten on every call, so all helpers below use the settings of the
     * job being rendered rather than the previous one.
     */
    fun render(type: String, data: JsonObject, cfg: PrinterConfig) {
        // The value is trimmed and lowercased before matching, so " UTF-8 " counts as wide. Any
        // other encoding, including an empty one, gives padded-column layout.
        wide = cfg.encoding.trim().lowercase() in setOf("utf-8", "utf8")
        val rawCommands: JsonArray? = data["commands"] as? JsonArray
        // Fill in the paper size from the printer config when the payload does not carry it
        val normalizedData = if (data["char_per_line"] != null && data["paper_width"] != null) {
            data
        } else {
            buildJsonObject {
                // Every original key is copied first, so only missing size keys are added and
                // payload values are never overwritten.
                data.forEach { (key, value) -> put(key, value) }
                if (data["char_per_line"] == null) put("char_per_line", JsonPrimitive(cfg.widthCols))
                if (data["paper_width"] == null) put("paper_width", JsonPrimitive(cfg.paperWidth))
            }
        }
        // Derived from the normalized object. For example, a payload without char_per_line and
        // cfg.widthCols = 32 gives 32. A widthCols outside 20..132 falls through to the
        // paper_width rule.
        jobCols = paperCols(normalizedData)
        // A job carrying template commands prints them through the interpreter while the flag is on.
        if (ENABLE_TEMPLATE_RENDERER && !rawCommands.isNullOrEmpty()) return TemplateInterpreter(esc, wide).apply(rawCommands, normalizedData)
        // Unknown types go to renderGeneric. "drawer" only sends the drawer command and prints no
        // text. Calibration and test ignore the payload entirely.
        when (type) {
            "calibrate", "calibrate-thai" -> renderCalibration()
            "drawer" -> esc.drawer()
            "test" -> renderTest(cfg)
            "receipt" -> renderReceipt(normalizedData)
            "order", "kitchen" -> renderKitchen(normalizedData)
            "shift_report" -> renderShiftReport(normalizedData)
            "qr" -> renderQr(normalizedData)
            else -> renderGeneric(type, normalizedData, cfg)
        }
    }

    // ---------------------------------------------------------- receipt
    /**
     * Receipt layout. Reads the structured blocks store{} doc{} venue{} customer{} operator{} items[]
     * discounts[] charges{} payments[] footer{} and falls back to the older flat fields (under `text`).
     */
    private fun renderReceipt(data: JsonObject) {
        // Legacy flat fields live either under a nested text object or at the top level. root
        // picks whichever applies, while the structured blocks are always read from data itself.
        val text = data.obj("text")
        val root = text ?: data
        val store = data.obj("store")
        val doc = data.obj("doc")
        val venue = data.obj("venue")
        val customer = data.obj("customer")
        val operator = data.obj("operator")
        // render passes the normalized object here, so this normally equals jobCols.
        val cols = paperCols(data)
        renderReceiptLogo(data, store)
        // Each header line tries the structured block first and the flat key second. center prints
        // nothing for null or blank, so absent fields simply leave no line.
        center(store?.str("name") ?: root.str("store_name"), bold = true, w = 2, h = 2)
        center(store?.str("address") ?: root.str("store_addr"))
        center(store?.str("phone") ?: root.str("store_concact"))
        store?.str("tax_id")?.takeIf { it.isNotBlank() }?.let { center("เลขประจำตัวผู้เสียภาษี $it") }
        esc.feed(1)
        pair("เลขที่", doc?.str("no") ?: root.str("invoice_id"))
        root.str("platform_order_no")?.takeIf { it.isNotBlank() }?.let { pair("เลขออเดอร์", it) }
        pair("วันที่", doc?.str("issued_at") ?: root.str("invoice_date"))
        (venue?.str("table") ?: root.str("invoice_table"))?.takeIf { it.isNotBlank() }?.let {
            // When the table value already starts with the table word, the label is left blank so
            // the prefix is not printed twice.
            pair(if (it.trimStart().startsWith("โต๊ะ")) "" else "โต๊ะ", it)
        }
        root.str("delivery_channel")?.takeIf { it.isNotBlank() }?.let { pair("ช่องทาง", it) }
        pair("พนักงาน", operator?.str("cashier") ?: root.str("cashier"))
        // Customer lines appear when customer.show is true or the flat show_customer is 1. Each
        // pair still skips its own blank value.
        if (customer?.bool("show") == true || root.int("show_customer") == 1) {
            pair("ลูกค้า", customer?.str("name") ?: root.str("invoice_customer_name"))
            pair("ติดต่อ", customer?.str("contact") ?: root.str("invoice_customer_contact"))
            pair("จำนวนลูกค้า", customer?.str("count") ?: root.str("invoice_customer_count"))
        }
        root.str("bill_note")?.takeIf { it.isNotBlank() }?.let { pair("หมายเหตุ", it) }
        sep(cols)
        // Temporary bills and previews print as an invoice instead of a receipt
        val kindLabel = doc?.str("kind_label")
            ?: if ((root.str("type") ?: data.str("kind")) == "temp" || data.str("kind") == "preview") {
                "ใบเรียกเก็บเงิน"
            } else {
                "ใบเสร็จรับเงิน"
            }
        // doc.kind_label wins outright. Otherwise the flat type is checked before kind, so
        // root.type "sale" with kind "temp" still gets the receipt label, while kind "preview"
        // always gets the invoice label.
        center(kindLabel, bold = true)
        sep(cols)

        // Each list tries the structured key on data, then the legacy key on root, then an empty
        // array. The renderers below therefore never see null, except multi_currency, which checks
        // for itself.
        renderReceiptItems(data.arr("items") ?: root.arr("items") ?: JsonArray(emptyList()), cols)
        renderDiscounts(data.arr("discounts") ?: root.arr("discountitems") ?: JsonArray(emptyList()), cols)
        renderTotals(data, root, cols)
        renderPayments(data.arr("payments_v2") ?: root.arr("payments") ?: JsonArray(emptyList()), cols)
        renderMultiCurrency(data.arr("multi_currency"), cols)

        val footer = data.obj("footer")
        // Without a footer block the default thanks line is still printed, in bold.
        center(footer?.str("thanks") ?: "ขอบคุณที่ใช้บริการ", bold = true)
        (footer?.arr("extra_lines") ?: JsonArray(emptyList())).forEach { line ->
            asString(line)?.takeIf { it.isNotBlank() }?.let { center(it) }
        }
        // The QR blocks come last, after the footer lines.
        renderReceiptQr(data)
    }

    /**
     * Padded layout is name / quantity (6) / price (10). Wide layout places quantity ending at
     * column cols-10 and price ending at column cols.
     */
    private fun renderReceiptItems(items: JsonArray, cols: Int) {
        // The name width leaves 16 columns for quantity and price: 46 gives 30 and 32 gives 16.
        // The floor of 16 means columns below 32 produce rows longer than cols.
        val nameW = (cols - 16).coerceAtLeast(16)
        sep(cols)
        if (wide) wideCols(
            labelLines = listOf("รายการ"),
            valueCols = listOf("จำนวน" to (cols - 10), "ราคา" to cols),
        ) else esc.line(row(
            TextRenderer.Column("รายการ", nameW),
            TextRenderer.Column("จำนวน", 6, TextRenderer.Align.RIGHT),
            TextRenderer.Column("ราคา", 10, TextRenderer.Align.RIGHT),
        ))
        sep(cols)
        items.forEach { el ->
            val item = el as? JsonObject ?: return@forEach
            // Non-object entries are skipped. A missing name falls back to text, then to an empty
            // string.
            val name = item.str("name") ?: item.str("text") ?: ""
            // A missing quantity is passed as null, and qty() prints it as "0".
            val qtyValue = item.num("qty") ?: item.num("amount")
            val qtyText = qty(qtyValue)
            // Price priority is line_total, then price, then total. If none is present the row
            // shows 0.00.
            val price = item.num("line_total") ?: item.num("price") ?: item.num("total")
            val priceText = money(price ?: 0.0)
            // The name is wrapped to nameW. In padded mode only the first wrapped line carries the
            // quantity and price; the following lines leave those cells empty.
            val lines = TextRenderer.wrap(name, nameW, wide)
            if (wide) wideCols(
                labelLines = lines,
                valueCols = listOf(qtyText to (cols - 10), priceText to cols),
            ) else lines.forEachIndexed { i, cell ->
                esc.line(row(
                    TextRenderer.Column(cell, nameW),
                    TextRenderer.Column(if (i == 0) qtyText else "", 6, TextRenderer.Align.RIGHT),
                    TextRenderer.Column(if (i == 0) priceText else "", 10, TextRenderer.Align.RIGHT),
                ))
            }
            // Modifiers and notes wrap to cols-2 (at least 12). Their two-space indent is part of
            // the wrapped text. A modifier may be an object with a name or a plain string, and
            // blank ones are skipped.
            val modw = (cols - 2).coerceAtLeast(12)
            (item.arr("modifiers") ?: JsonArray(emptyList())).forEach { mod ->
                val label = (mod as? JsonObject)?.str("name") ?: asString(mod)
                if (!label.isNullOrBlank()) TextRenderer.wrap("  + $label", modw, wide).forEach { esc.line(it) }
            }
            item.str("note")?.takeIf { it.isNotBlank() }?.let {
                TextRenderer.wrap("  * $it", modw, wide).forEach { c -> esc.line(c) }
            }
        }
        sep(cols)
    }

    /**
     * Amounts are negated, so a discount of 50 prints as -50.00. Entries that are not objects, or
     * that have neither amount nor price, are skipped.
     */
    private fun renderDiscounts(discounts: JsonArray, cols: Int) {
        discounts.forEach { el ->
            val d = el as? JsonObject ?: return@forEach
            val label = d.str("name") ?: d.str("label") ?: "ส่วนลด"
            val amount = d.num("amount") ?: d.num("price") ?: return@forEach
            amountRow(label, -amount, cols)
        }
    }

    /**
     * If a charges block exists, the flat fallbacks are not consulted at all, even for fields that
     * charges lacks.
     */
    private fun renderTotals(data: JsonObject, root: JsonObject, cols: Int) {
        val charges = data.obj("charges")
        if (charges != null) {
            charges.num("subtotal")?.let { amountRow("ยอดรวม", it, cols) }
            charges.obj("service_charge")?.let { amountRow(it.str("label") ?: "ค่าบริการ", it.num("amount") ?: 0.0, cols) }
            charges.obj("vat")?.let { amountRow(it.str("label") ?: "ภาษีมูลค่าเพิ่ม", it.num("amount") ?: 0.0, cols) }
            // Rounding and other charges print only when nonzero, whereas subtotal, service charge
            // and VAT print even at zero.
            charges.num("rounding")?.takeIf { it != 0.0 }?.let { amountRow("ปัดเศษ", it, cols) }
            charges.num("other_charges")?.takeIf { it != 0.0 }?.let { amountRow("เก็บเงินเพิ่ม", it, cols) }
            // In the structured branch the rule is printed even without a total; the flat branch
            // prints it only together with a total.
            sep(cols)
            charges.num("total")?.let { amountRow("ยอดสุทธิ", it, cols, bold = true) }
        } else {
            root.num("subtotal")?.let { amountRow("ยอดรวม", it, cols) }
            root.obj("service_charge")?.let { amountRow(it.str("label") ?: "ค่าบริการ", it.num("amount") ?: 0.0, cols) }
            root.obj("vat")?.let { amountRow(it.str("label") ?: "ภาษีมูลค่าเพิ่ม", it.num("amount") ?: 0.0, cols) }
            root.num("total")?.let { sep(cols); amountRow("ยอดสุทธิ", it, cols, bold = true) }
        }
    }

    /**
     * The label falls back through label, then payment_name, then a default. Entries without any
     * amount are dropped.
     */
    private fun renderPayments(payments: JsonArray, cols: Int) {
        payments.forEach { el ->
            val p = el as? JsonObject ?: return@forEach
            val label = p.str("label") ?: p.str("payment_name") ?: "ชำระเงิน"
            val amount = p.num("amount") ?: p.num("payment_amount") ?: return@forEach
            amountRow(label, amount, cols)
        }
    }

    /**
     * str() returns the content of numeric primitives too, so amount prints exactly as sent, for
     * example 1234.5 stays "1234.5". Money formatting is applied only when amount is absent,
     * giving "0.00".
     */
    private fun renderMultiCurrency(rows: JsonArray?, cols: Int) {
        if (rows.isNullOrEmpty()) return
        sep(cols)
        center("Multi Currency", bold = true)
        rows.forEach { el ->
            val row = el as? JsonObject ?: return@forEach
            val code = row.str("code") ?: row.str("currency") ?: ""
            val amount = row.str("amount") ?: money(row.num("amount") ?: 0.0)
            pair(code, amount)
        }
    }

    /**
     * Module size is 5 only when paper_width reads exactly "58"; a numeric 58 also matches because
     * str() returns primitive content. The PromptPay and feedback QR blocks are independent, and
     * each prints only with a non-blank payload or URL.
     */
    private fun renderReceiptQr(data: JsonObject) {
        val qrMod = if (data.str("paper_width") == "58") 5 else 6
        val qr = data.obj("qr")
        val promptpay = qr?.obj("promptpay")
        (promptpay?.str("payload") ?: promptpay?.str("url"))?.takeIf { it.isNotBlank() }?.let { payload ->
            sep(paperCols(data))
            val label = promptpay?.str("label") ?: "ชำระผ่าน PromptPay"
            center(label, bold = true)
            // Alignment is reset to left after the QR so that later lines are not centered.
            esc.align(EscPos.Align.CENTER).nativeQr(payload, qrMod).align(EscPos.Align.LEFT)
        }
        val feedback = qr?.obj("feedback")
        feedback?.str("url")?.takeIf { it.isNotBlank() }?.let { url ->
            sep(paperCols(data))
            val label = feedback.str("label") ?: "รีวิว/ติดต่อ"
            center(label, bold = true)
            esc.align(EscPos.Align.CENTER).nativeQr(url, qrMod).align(EscPos.Align.LEFT)
        }
    }

    // ---------------------------------------------------------- kitchen
    /** Kitchen / order slip: large item names with the quantity placed at the right edge. */
    private fun renderKitchen(data: JsonObject) {
        val cols = paperCols(data)
        // The title prints unless show_title is explicitly false, so a missing key still prints
        // it.
        if (data.bool("show_title") != false) center("** ใบสั่งอาหาร **", bold = true, w = 2, h = 1)
        if (data.bool("is_addon") == true) {
            center(data.str("added_label")?.takeIf { it.isNotBlank() } ?: "* เพิ่มรายการ", bold = true, w = 2, h = 1)
        }
        val orderLabel = data.str("order_type_label")
        val contextLabel = data.str("context_label")
        val printerName = data.str("printer_name")
        // Headline "<order type> / <context>"; dine-in and buffet contexts get the table prefix
        val headline = when {
            // Example: a dine-in order label with context "5" gives "<order label> / <table word>
            // 5". A context already starting with the table word gets no added prefix.
            !orderLabel.isNullOrBlank() && !contextLabel.isNullOrBlank() -> {
                val needPrefix = (orderLabel == "ทานที่ร้าน" || orderLabel == "บุฟเฟ่ต์") &&
                    !contextLabel.trimStart().startsWith("โต๊ะ")
                "$orderLabel / ${if (needPrefix) "โต๊ะ " else ""}$contextLabel"
            }
            // Only a context gives the context alone, only an order label gives the label alone,
            // and neither gives null, so no headline is printed.
            orderLabel.isNullOrBlank() -> contextLabel?.takeIf { it.isNotBlank() }
            else -> orderLabel
        }
        // With a headline, the printer name is shown in brackets as a smaller line above it.
        // Without one, the printer name itself takes the large line.
        if (headline != null) {
            if (!printerName.isNullOrBlank()) {
                center("( $printerName )", bold = true)
            }
            center(headline, bold = true, w = 2, h = 1)
        } else if (!printerName.isNullOrBlank()) {
            center(printerName, bold = true, w = 2, h = 1)
        }
        data.str("date")?.takeIf { it.isNotBlank() }?.let { center(it, bold = true) }
        pair("Order", data.str("order_no"))
        pair("พนักงาน", data.str("cashier"))
        pair("โซน", data.str("zone"))
        // The line is printed only when both index and total parse as integers.
        if (data.int("item_index") != null && data.int("item_total") != null) {
            esc.bold(true).line("รายการที่ ${data.int("item_index")}/${data.int("item_total")}").bold(false)
        }
        sep(cols, '=')
        val lines = data.arr("data") ?: JsonArray(emptyList())
        // Names print at double width, so they wrap to about half the columns: 46 gives half 23
        // and nameW 19, and 32 gives 16 and 12. Nineteen double-width characters take 38 columns,
        // leaving room for the quantity.
        val half = cols / 2
        val nameW = (half.coerceAtLeast(12) - 4).coerceAtLeast(8)
        // Right edge of the line in dots; the quantity is right-aligned against it
        val qtyColAbsDot = cols * CHAR_DOT
        lines.forEach { line ->
            val item = line as? JsonObject ?: return@forEach
            val nameText = item.str("text") ?: item.str("name") ?: ""
            val qtyValue = item.num("amount") ?: item.num("qty")
            val qtyText = "x${qty(qtyValue)}"
            val wrapped = TextRenderer.wrap(nameText, nameW, wide)
            wrapped.forEachIndexed { idx, w ->
                esc.size(2, 2).bold(true).text(w)
                if (idx == 0) {
                    // Double-width text takes twice the dots
                    val qtyShiftDot = TextRenderer.widthDots(qtyText, CHAR_DOT, THAI_DOT) * 2
                    esc.absPos((qtyColAbsDot - qtyShiftDot).coerceAtLeast(0)).text(qtyText)
                }
                // Restores normal size and weight so the next line, or the note, starts from
                // defaults.
                esc.lf().size().bold(false)
            }
            item.str("note")?.takeIf { it.isNotBlank() }?.let {
                // Notes print at double width, so they wrap to half the columns (at least 12).
                TextRenderer.wrap("  $it", half.coerceAtLeast(12), wide).forEach { c ->
                    esc.size(2, 1).bold(true).line(c).size().bold(false)
                }
            }
        }
        sep(cols, '=')
        // footer: item count and total quantity
        val sum = lines.sumOf { ((it as? JsonObject)?.num("amount") ?: (it as? JsonObject)?.num("qty")) ?: 0.0 }
        pair("รวม ${lines.size} รายการ", "${qty(sum)} ชิ้น")
    }

    // ---------------------------------------------------------- shift report
    /**
     * Shift report. Blocks: header summary detail channels payments cash_flow
     * discounts extra_charges categories sub_items
     */
    private fun renderShiftReport(data: JsonObject) {
        // The report may be nested under report or sent at the top level.
        val report = data.obj("report") ?: data
        val header = report.obj("header")
        val summary = report.obj("summary")
        val detail = report.obj("detail")
        val cols = paperCols(data)
        center(header?.str("store_name"), bold = true, w = 2, h = 2)
        center("รายงานสรุปยอดขาย", bold = true)
        val shiftNumber = header?.str("shift_number") ?: data.obj("shift")?.str("shift_number")
        pair("เลขกะ", shiftNumber)
        pair("พิมพ์โดย", header?.str("printed_by"))
        pair("วันที่พิมพ์", header?.str("printed_at"))
        // The period prints if either end is non-blank. An end that is present but blank is still
        // joined, so from "08:00" and to "" gives "08:00 ~ ".
        if (!header?.str("period_from").isNullOrBlank() || !header?.str("period_to").isNullOrBlank()) {
            pair("ช่วงเวลา", listOfNotNull(header?.str("period_from"), header?.str("period_to")).joinToString(" ~ "))
        }

        section("สรุปยอดขาย", cols)
        // Every summary and detail line prints only when its value parses as a number. Counts go
        // through qty, so 12.0 prints as "12".
        summary?.num("total_received")?.let { amountRow("รวมยอดเงินที่ได้รับ", it, cols, bold = true) }
        summary?.num("dine_in_sales")?.let { amountRow("ทานที่ร้าน", it, cols) }
        summary?.num("takeaway_pickup_sales")?.let { amountRow("กลับบ้าน", it, cols) }
        summary?.num("takeaway_delivery_sales")?.let { amountRow("จัดส่ง", it, cols) }
        summary?.num("total_invoices")?.let { pair("จำนวนบิลทั้งหมด", qty(it)) }
        summary?.num("voided_invoices")?.let { pair("บิลยกเลิก", qty(it)) }
        summary?.num("total_customers")?.let { pair("จำนวนลูกค้า", qty(it)) }

        section("รายละเอียด", cols)
        detail?.num("gross_sales")?.let { amountRow("ยอดขายรวม", it, cols) }
        detail?.num("total_discounts")?.let { amountRow("รวมส่วนลด", it, cols) }
        detail?.num("total_service_charge")?.let { amountRow("ค่าบริการ", it, cols) }
        detail?.num("total_other_charges")?.let { amountRow("เก็บเงินเพิ่ม", it, cols) }
        detail?.num("total_vat")?.let { amountRow("ภาษี", it, cols) }
        detail?.num("total_rounding")?.let { amountRow("ปัดเศษ", it, cols) }
        detail?.num("net_received")?.let { amountRow("รับสุทธิ", it, cols, bold = true) }

        // Each table is omitted entirely when its block or its rows array is missing. An empty
        // rows array prints a placeholder instead.
        tableSection("ยอดขายตามช่องทาง", report.obj("channels"), labelKey = "name", cols = cols)
        tableSection("การชำระเงิน", report.obj("payments"), labelKey = "name", cols = cols)
        tableSection("เงินเข้า / เงินออก", report.obj("cash_flow"), labelKey = "label", cols = cols)
        tableSection("ส่วนลด", report.obj("discounts"), labelKey = "label", cols = cols)
        tableSection("เก็บเงินเพิ่ม", report.obj("extra_charges"), labelKey = "label", cols = cols)
        tableSection("ประเภทรายการ", report.obj("categories"), labelKey = "name", cols = cols)
        tableSection("เมนูย่อย", report.obj("sub_items"), labelKey = "name", cols = cols)

        sep(cols, '=')
        center("จบรายงาน")
    }

    /** Table of `rows` (label / count / amount) with an optional `total` line; skipped when there are no rows. */
    private fun tableSection(title: String, block: JsonObject?, labelKey: String, cols: Int) {
        // Only a missing rows array returns before the section title; an empty one still prints
        // the title.
        val rows = block?.arr("rows") ?: return
        section(title, cols)
        if (rows.isEmpty()) { center("- ไม่มีข้อมูล -"); return }
        // The label gets whatever is left after count (5) and amount (14): 46 gives 27, with a
        // floor of 8.
        val labelW = (cols - 19).coerceAtLeast(8)
        rows.forEach { el ->
            val r = el as? JsonObject ?: return@forEach
            val label = r.str(labelKey)
            val labelLines = TextRenderer.wrap(label ?: "", labelW, wide)
            // Wide mode ends the count at column cols-14 and the amount at column cols, matching
            // the padded widths.
            if (wide) wideCols(
                labelLines = labelLines,
                valueCols = listOf(qty(r.num("count")) to (cols - 14), money(r.num("amount") ?: 0.0) to cols),
            ) else labelLines.forEachIndexed { i, cell ->
                esc.line(row(
                    TextRenderer.Column(cell, labelW),
                    TextRenderer.Column(if (i == 0) qty(r.num("count")) else "", 5, TextRenderer.Align.RIGHT),
                    TextRenderer.Column(if (i == 0) money(r.num("amount") ?: 0.0) else "", 14, TextRenderer.Align.RIGHT),
                ))
            }
        }
        // The total row is bold and reuses the same column split, with a fixed label.
        block.obj("total")?.let { t ->
            sep(cols)
            esc.bold(true)
            if (wide) wideCols(
                labelLines = listOf("ทั้งหมด"),
                valueCols = listOf(qty(t.num("count")) to (cols - 14), money(t.num("amount") ?: 0.0) to cols),
            ) else esc.line(row(
                TextRenderer.Column("ทั้งหมด", cols - 19),
                TextRenderer.Column(qty(t.num("count")), 5, TextRenderer.Align.RIGHT),
                TextRenderer.Column(money(t.num("amount") ?: 0.0), 14, TextRenderer.Align.RIGHT),
            ))
            esc.bold(false)
        }
    }

    // ---------------------------------------------------------- qr
    /**
     * QR slip: `kind == "qr_payment"` prints a payment QR, anything else a self-order QR.
     * 58 mm paper uses module size 5, wider paper 6.
     */
    private fun renderQr(data: JsonObject) {
        // The payload comes from qr_payload, then qr_url, then url. An empty result suppresses the
        // QR and its text.
        val payload = data.str("qr_payload") ?: data.str("qr_url") ?: data.str("url") ?: ""
        center(data.obj("store")?.str("name") ?: data.str("store_name"), bold = true, w = 2, h = 2)

        if (data.str("kind") == "qr_payment") {
            center("QR Payment", bold = true)
            pair("ยอดเงิน", data.str("amount"))
            pair("อ้างอิง", data.str("reference"))
            pair("Order", data.str("order_no"))
            pair("โต๊ะ", data.str("table"))
            // The expiry value gets a minutes unit appended; when absent, pair skips the row.
            pair("หมดอายุ", data.str("expires_min")?.let { "$it นาที" })
        } else {
            center("SELF-ORDER QR CODE", bold = true)
            data.str("table_name")?.let { center("โต๊ะ $it", bold = true, w = 2, h = 2) }
            pair("Order", data.str("order_no"))
            // Date and opened time are joined with a space. If both are missing the result is
            // empty and pair prints nothing.
            pair("เปิดโต๊ะ", listOfNotNull(data.str("order_date"), data.str("order_opened")).joinToString(" "))
            // A persons count of "0" is suppressed, as is a missing one.
            data.str("persons_count")?.takeIf { it != "0" }?.let { pair("จำนวนลูกค้า", "$it คน") }
            data.str("buffet_name")?.takeIf { it.isNotBlank() }?.let { pair("บุฟเฟต์", it) }
        }

        if (payload.isNotBlank()) {
            sep(paperCols(data))
            val modules = if (data.str("paper_width") == "58") 5 else 6
            // QR code followed by the payload as text
            esc.align(EscPos.Align.CENTER).nativeQr(payload, modules)
            // The payload text is printed centered under the code, then alignment is restored to
            // left.
            esc.align(EscPos.Align.CENTER).line(payload).align(EscPos.Align.LEFT)
        }
    }

    // ---------------------------------------------------------- test
    private fun renderTest(cfg: PrinterConfig) {
        center("ทดสอบปริ้น", bold = true, w = 2, h = 2)
        center("SampleTill")
        pair("Printer", cfg.name)
        pair("Agent ID", cfg.agentId)
        pair("Type", cfg.type.name)
        // The IP and port are joined with a colon. If either is missing the other prints alone; if
        // both are missing the row is skipped.
        pair("LAN", listOfNotNull(cfg.ip, cfg.port?.toString()).joinToString(":"))
        esc.feed(1)
    }

    // ---------------------------------------------------------- codepage calibration
    /** Prints a Thai sample line under each code page n = 0..50, then switches back to code page 0. */
    private fun renderCalibration() {
        esc.align(EscPos.Align.LEFT).line("=== Thai codepage calibration ===")
        // Fifty-one lines are printed. The code page is switched before each line, so every sample
        // is encoded under its own page, and n is padded to two digits.
        for (n in 0..50) {
            esc.codePage(n).line("n=${n.toString().padStart(2, '0')}: ทดสอบไทย ฿ ABC")
        }
        // Restores code page 0 so later output is not left on the last page tried.
        esc.codePage(0)
    }

    /**
     * Fallback for unrecognised types: prints the type, the printer name and kind when present.
     */
    private fun renderGeneric(type: String, data: JsonObject, cfg: PrinterConfig) {
        center("SampleTill Print Job", bold = true)
        pair("type", type)
        pair("printer", cfg.name)
        data.str("kind")?.let { pair("kind", it) }
    }

    /**
     * Prints the receipt logo as a raster image (200 dots on 58 mm paper, otherwise 240).
     * `logo == false` disables it; a failed load only skips the logo.
     */
    private fun renderReceiptLogo(data: JsonObject, store: JsonObject?) {
        // Only an explicit false disables the logo; a missing key or any other value still
        // attempts it.
        if (data.bool("logo") == false) return
        // The URL comes from full_logo_url, then logo_url, then store.logo_url. With none of these
        // the logo is skipped silently.
        val url = data.str("full_logo_url") ?: data.str("logo_url") ?: store?.str("logo_url") ?: return
        // Only http(s) logo URLs are loaded
        if (!url.startsWith("http://", ignoreCase = true) && !url.startsWith("https://", ignoreCase = true)) {
            Timber.w("[Printer] skip receipt logo: unsupported url=%s", url)
            return
        }
        val paperWidth = data.str("paper_width") ?: (data.obj("text")?.str("paper_width"))
        // Paper width is read from data first and then from text. Only "58" selects 200 dots.
        val widthDots = if (paperWidth == "58") 200 else 240
        try {
            val raster = ImageCache.getOrLoad(url, widthDots)
            esc.align(EscPos.Align.CENTER)
            // The raster's own width and height are passed on, not the requested widthDots.
            esc.raster(raster.widthDots, raster.heightDots, raster.bytes)
            esc.align(EscPos.Align.LEFT)
            esc.feed(1)
        } catch (e: Throwable) {
            Timber.w(e, "[Printer] receipt logo skipped")
            esc.align(EscPos.Align.LEFT)
        }
    }

    // ---------------------------------------------------------- helpers
    private fun section(title: String, cols: Int) {
        // Double rule, bold centered title, then single rule.
        sep(cols, '=')
        center(title, bold = true)
        sep(cols)
    }

    /** Center-aligned text; [bold], [w] and [h] set emphasis and character size for these lines only. */
    private fun center(value: String?, bold: Boolean = false, w: Int = 1, h: Int = 1) {
        // Null or blank values print nothing and change no printer state.
        if (value.isNullOrBlank()) return
        esc.align(EscPos.Align.CENTER)
        if (bold) esc.bold(true)
        if (w != 1 || h != 1) esc.size(w, h)
        // Wrap width accounts for the character width multiplier
        TextRenderer.wrapScaled(value, jobCols, w, wide).forEach { esc.line(it) }
        // Size is reset only if it was changed, and size() returns to the default.
        if (w != 1 || h != 1) esc.size()
        if (bold) esc.bold(false)
        esc.align(EscPos.Align.LEFT)
    }

    private fun pair(label: String, value: String?) {
        // A null or blank value skips the whole row, label included.
        if (value.isNullOrBlank()) return
        // The value column is half of jobCols, clamped to 8..18: 46 columns give 18, leaving
        // labelW 28; 32 columns give 16 and 16.
        val valW = (jobCols / 2).coerceAtMost(18).coerceAtLeast(8)
        val labelW = (jobCols - valW).coerceAtLeast(1)
        // A value too long for one row: label on its own lines, value indented below
        if (TextRenderer.visualWidth(value, wide) > (if (wide) (jobCols - 8).coerceAtLeast(1) else labelW)) {
            if (label.isNotBlank()) {
                TextRenderer.wrap(label, jobCols, wide).forEach { esc.line(it) }
            }
            TextRenderer.wrap(value, (jobCols - 2).coerceAtLeast(1), wide).forEach { esc.line("  $it") }
            return
        }
        // In wide mode the label wraps into the space left of the value, minus one column (at
        // least 8), and the value is placed to end at jobCols.
        if (wide) {
            val fixedW = TextRenderer.visualWidth(value, wide)
            val labelW = (jobCols - fixedW - 1).coerceAtLeast(8)
            wideCols(
                labelLines = TextRenderer.wrap(label, labelW, wide),
                valueCols = listOf(value to jobCols),
            )
            return
        }
        // The label cell is valW wide and the value cell takes the remaining jobCols − valW, which
        // equals labelW. A value that passed the overflow test therefore fits its cell.
        TextRenderer.wrap(label, valW, wide).forEachIndexed { i, cell ->
            esc.line(row(
                TextRenderer.Column(cell, valW),
                TextRenderer.Column(if (i == 0) value else "", jobCols - valW, TextRenderer.Align.RIGHT),
            ))
        }
    }

    /**
     * The amount column is fixed at 14 and the label gets the rest, at least 8: 46 columns give a
     * 32-column label.
     */
    private fun amountRow(label: String, amount: Double, cols: Int, bold: Boolean = false) {
        if (bold) esc.bold(true)
        val amountW = 14
        val labelW = (cols - amountW).coerceAtLeast(8)
        val labelLines = TextRenderer.wrap(label, labelW, wide)
        if (wide) {
            wideCols(
                labelLines = labelLines,
                valueCols = listOf(money(amount) to cols),
            )
            // Bold is reset before the early return so that wide mode does not leave bold on.
            if (bold) esc.bold(false)
            return
        }
        labelLines.forEachIndexed { i, cell ->
            esc.line(row(
                TextRenderer.Column(cell, labelW),
                TextRenderer.Column(if (i == 0) money(amount) else "", amountW, TextRenderer.Align.RIGHT),
            ))
        }
        if (bold) esc.bold(false)
    }

    private fun sep(cols: Int, ch: Char = '-') {
        // The rule length is clamped to 32..48, so a 20-column job still gets a 32-character rule.
        esc.line(ch.toString().repeat(cols.coerceIn(32, 48)))
    }

    /**
     * Passes the current wide flag so that TextRenderer measures cells the same way the wrap calls
     * do.
     */
    private fun row(vararg cols: TextRenderer.Column): String = TextRenderer.row(cols.toList(), wide)

    /**
     * Wide-mode row: label lines printed as text; on the first line each value is right-aligned
     * so that it ends at its column (given in characters) using absolute dot positions.
     */
    private fun wideCols(labelLines: List<String>, valueCols: List<Pair<String, Int>>) {
        // Forces left alignment because absolute positions assume left-aligned text.
        esc.align(EscPos.Align.LEFT)
        // An empty label list still produces one line, so the values are printed anyway.
        val lines = labelLines.ifEmpty { listOf("") }
        lines.forEachIndexed { i, label ->
            esc.text(label)
            if (i == 0) {
                valueCols.forEach { (text, endCol) ->
                    if (text.isEmpty()) return@forEach
                    // Right-aligns by subtracting the text width from the column end: endCol 46
                    // gives target 552, and a text 48 dots wide starts at 504. Text wider than its
                    // target starts at dot 0.
                    val target = endCol * CHAR_DOT
                    val x = (target - TextRenderer.widthDots(text, CHAR_DOT, THAI_DOT)).coerceAtLeast(0)
                    esc.absPos(x).text(text)
                }
            }
            // Each label line ends with its own line feed; values appear on the first line only.
            esc.lf()
        }
    }

    /** Columns per line: `char_per_line` when within 20..132, otherwise `paper_width` 58 → 32, anything else → 46. */
    private fun paperCols(data: JsonObject): Int {
        // A char_per_line that is not an integer or lies outside 20..132 is ignored.
        data.int("char_per_line")?.takeIf { it in 20..132 }?.let { return it }
        val width = data.str("paper_width")
            ?: (data.obj("text")?.str("paper_width"))
        // Any paper width other than "58", including a missing one, gives 46 columns.
        return if (width == "58") 32 else 46
    }

    /**
     * Uses the shared pattern with the default locale's symbols: 1234.5 gives "1,234.50".
     */
    private fun money(value: Double): String = MONEY.format(value)
    /**
     * Values within 0.0001 of a whole number print as a plain integer without grouping, so 1234.0
     * gives "1234" while 1234.5 gives "1,234.5". Null prints as "0".
     */
    private fun qty(value: Double?): String { val v = value ?: 0.0; return if (abs(v - v.toInt()) < 0.0001) v.toInt().toString() else QTY.format(v) }

    // ---- tolerant JsonObject accessors (numbers may arrive as strings with thousands separators) ----
    private fun JsonObject.obj(k: String): JsonObject? = this[k] as? JsonObject
    /**
     * Wrong-typed values yield null instead of throwing, so every caller treats them as absent.
     */
    private fun JsonObject.arr(k: String): JsonArray? = this[k] as? JsonArray
    private fun JsonObject.str(k: String): String? = asString(this[k])
    private fun JsonObject.int(k: String): Int? = (this[k] as? JsonPrimitive)?.intOrNull
    private fun JsonObject.bool(k: String): Boolean? = (this[k] as? JsonPrimitive)?.booleanOrNull
    /**
     * Numeric primitives parse directly. Other content has its commas stripped, so "1,234.50"
     * gives 1234.5, and unparseable text gives null.
     */
    private fun JsonObject.num(k: String): Double? {
        val p = this[k] as? JsonPrimitive ?: return null
        return p.doubleOrNull ?: p.contentOrNull?.replace(",", "")?.toDoubleOrNull()
    }
    /**
     * Returns the content of any primitive, numbers included. JSON null and the literal string
     * "null" both give null, and objects or arrays give null.
     */
    private fun asString(e: JsonElement?): String? {
        val p = e as? JsonPrimitive ?: return null
        val c = p.contentOrNull
        return if (c == null || c == "null") null else c
    }

    /**
     * CHAR_DOT is the per-column dot width used for every absolute position; THAI_DOT is passed to
     * TextRenderer.widthDots when measuring text. MONEY and QTY are single instances shared by
     * every render.
     */
    companion object {
        private const val CHAR_DOT = 12
        private const val ENABLE_TEMPLATE_RENDERER = false
        private const val THAI_DOT = 20
        private val MONEY = DecimalFormat("#,##0.00")
        private val QTY = DecimalFormat("#,##0.##")
    }
}
