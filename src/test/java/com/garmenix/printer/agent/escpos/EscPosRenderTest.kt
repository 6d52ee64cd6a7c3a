/*
 * Checks ESC/POS output byte for byte. It covers a template command list run through
 * TemplateInterpreter, a shift report through JobRenderer, bitmaps through RasterEncoder, and
 * TextRenderer's column arithmetic for Thai text. Each render test builds an EscPos with CP874,
 * renders into it, then searches the built bytes for expected runs with the helpers in
 * NativePrintTest.kt. Bytes between those runs therefore never fail a test.
 */
package com.garmenix.printer.agent.escpos

import android.graphics.Bitmap
import android.graphics.Color
import com.garmenix.printer.agent.escpos.TextRenderer.Align
import com.garmenix.printer.agent.escpos.TextRenderer.Column
import com.garmenix.printer.agent.printer.PrinterConfig
import com.garmenix.printer.agent.printer.PrinterType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EscPosRenderTest {

    @Test fun templateCommandsJobRendersTextStylesTablesQrFeedAndCut() {
        // With paper_width "58", the rule line checked below is 32 columns wide.
        val vars = json("""{"paper_width":"58","store":{"name":"ร้านทดสอบ"},"doc":{"no":"INV-9"},
            "items":[{"name":"ชาเย็น","qty":2,"price":90}],"charges":{"subtotal":90,"total":90}}""")
        // {{doc.no}} is filled from vars both in a line and in the QR value, giving "INV-9".
        val commands = Json.parseToJsonElement("""[{"op":"header"},
            {"op":"align","align":"center"},{"op":"bold","on":true},{"op":"line","value":"บิล {{doc.no}}"},
            {"op":"bold","on":false},{"op":"align","align":"left"},
            {"op":"items_table","columns":[{"key":"name","width":20},{"key":"qty","width":4,"align":"right"},
                {"key":"price","width":8,"align":"right"}]},
            {"op":"totals"},{"op":"qr","value":"https://r/{{doc.no}}"},
            {"op":"feed","lines":3},{"op":"cut","partial":true}]""") as JsonArray
        val esc = EscPos("CP874")
        TemplateInterpreter(esc).apply(commands, vars)
        val out = esc.build()
        assertHas(out, bytes(0x1B, 0x61, 1, 0x1B, 0x45, 1, 0x1D, 0x21, 0x11) + thai("ร้านทดสอบ\n"))
        assertHas(out, bytes(0x1B, 0x61, 1, 0x1B, 0x45, 1) + thai("บิล INV-9\n") + bytes(0x1B, 0x45, 0, 0x1B, 0x61, 0))
        // Columns of 20, 4 and 8 make 32. ชาเย็น is 5 columns, since its above mark takes none, so
        // 15 spaces fill its column. Right-aligning "2" in 4 adds 3 more spaces, and "90" in 8
        // adds 6.
        assertHas(out, thai("ชาเย็น" + " ".repeat(18) + "2" + " ".repeat(6) + "90\n"))
        assertHas(out, thai("-".repeat(32) + "\n") + bytes(0x1B, 0x45, 1) +
            thai("ยอดสุทธิ" + " ".repeat(21) + "90.00\n") + bytes(0x1B, 0x45, 0))
        assertHas(out, bytes(0x1D, 0x28, 0x6B, 18, 0, 0x31, 0x50, 0x30) + thai("https://r/INV-9"))
        // The feed of 3 lines and the partial cut are the last six bytes, and nothing follows
        // them.
        assertArrayEquals(bytes(0x1B, 0x64, 3, 0x1D, 0x56, 1), out.copyOfRange(out.size - 6, out.size))
    }

    @Test fun shiftReportPrintsSummaryAndRowSectionsWithTotals() {
        // widthCols 46 decides the row width. EscPos receives CP874 separately.
        val cfg = PrinterConfig("S1", null, "Office", PrinterType.LAN, "127.0.0.1", 9100, null, null,
            encoding = "CP874", widthCols = 46, paperWidth = "80", cutType = null, copies = 1, templateCommandsJson = null)
        val data = json("""{"report":{"header":{"store_name":"ร้านเอ","shift_number":"S-7"},
            "summary":{"total_received":"12,345.5"},
            "payments":{"rows":[{"name":"เงินสด","count":3,"amount":1000}],"total":{"count":3,"amount":1000}},
            "discounts":{}}}""")
        val esc = EscPos("CP874")
        JobRenderer(esc).render("shift_report", data, cfg)
        val out = esc.build()
        assertHas(out, thai("รายงานสรุปยอดขาย\n"))
        // เลขกะ is 5 columns; with 38 spaces and "S-7" the line makes 46.
        assertHas(out, thai("เลขกะ" + " ".repeat(38) + "S-7\n"))
        // The string "12,345.5" is printed as "12,345.50". รวมยอดเงินที่ได้รับ is 14 columns, and
        // 14 + 23 + 9 = 46.
        assertHas(out, bytes(0x1B, 0x45, 1) + thai("รวมยอดเงินที่ได้รับ" + " ".repeat(23) + "12,345.50\n"))
        // A rule of 46 "=" comes right before the payments section title.
        assertHas(out, thai("=".repeat(46) + "\n") + bytes(0x1B, 0x61, 1, 0x1B, 0x45, 1) + thai("การชำระเงิน\n"))
        // The name is 5 columns, then 26 spaces, the count "3", 6 spaces and "1,000.00": 31 + 1 +
        // 6 + 8 = 46. The amount 1000 gains a thousands comma and two decimals.
        assertHas(out, thai("เงินสด" + " ".repeat(26) + "3" + " ".repeat(6) + "1,000.00\n"))
        // The total row uses the same layout, because ทั้งหมด is also 5 columns.
        assertHas(out, bytes(0x1B, 0x45, 1) + thai("ทั้งหมด" + " ".repeat(26) + "3" + " ".repeat(6) + "1,000.00\n"))
        // The empty discounts object prints no section, not even its title.
        assertEquals(-1, indexOf(out, thai("ส่วนลด")))
        assertHas(out, thai("จบรายงาน\n"))
    }

    @Test fun rasterEncoderPacksDarkPixelsMsbFirstAndFeedsBlankBands() {
        val bmp = Bitmap.createBitmap(16, 50, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        for (x in 0..7) bmp.setPixel(x, 0, Color.BLACK)
        // Gray 100 counts as dark and gray 200 as light, so of pixels 8 to 15 only pixel 9 is set.
        bmp.setPixel(9, 0, Color.rgb(100, 100, 100))
        bmp.setPixel(10, 0, Color.rgb(200, 200, 200))
        // One band covers 48 of the 50 rows: row 0 followed by 47 white rows sent as zero bytes.
        // The 2 leftover blank rows send no image; the final three bytes, which end in 2, take
        // their place.
        val band = { perRow: Int, row0: ByteArray ->
            bytes(0x1D, 0x76, 0x30, 0, perRow, 0, 48, 0) + row0 + ByteArray(perRow * 47) + bytes(0x1B, 0x4A, 2)
        }
        // A width of 16 dots gives 2 bytes per row. Pixels 0 to 7 give 0xFF, and pixel 9, packed
        // MSB first, gives 0x40.
        assertArrayEquals(band(2, bytes(0xFF, 0x40)), RasterEncoder.encode(bmp))
        // Wider than the head: the right edge is cut off.
        assertArrayEquals(band(1, bytes(0xFF)), RasterEncoder.encode(bmp, maxWidthDots = 8))
    }

    @Test fun textLayoutCountsPrintColumnsNotChars() {
        // Thai above/below marks take no column; SARA AM does.
        assertEquals("น้ำ  ", TextRenderer.pad("น้ำ", 4))
        // ที่ has two marks on one base, so it is 1 column and gets 2 spaces on its left.
        assertEquals("  ที่", TextRenderer.padLeft("ที่", 3))
        assertEquals(2, TextRenderer.visualWidth("กี่", wide = true))
        // Hard wrap keeps marks with their base character.
        assertEquals(listOf("สวัสดี", "ครับ"), TextRenderer.wrap("สวัสดีครับ", 4))
        // With wide, each base counts 2, so กข fills 4 and ค wraps to the next line.
        assertEquals(listOf("กข", "ค"), TextRenderer.wrap("กขค", 4, wide = true))
        // With scaleW 2, "AB CD" is 5 characters × 2 = 10 and fits. Adding " EF" would pass 10, so
        // it moves to the next line.
        assertEquals(listOf("AB CD", "EF"), TextRenderer.wrapScaled("AB CD EF", 10, scaleW = 2))
        // "ab" centred in 7 gets 2 spaces on the left and 3 on the right. "7" right-aligned in 3
        // gets 2 on its left.
        assertEquals("  ab   |  7", TextRenderer.row(listOf(Column("ab", 7, Align.CENTER), Column("|", 1), Column("7", 3, Align.RIGHT))))
    }

    private fun json(s: String) = Json.parseToJsonElement(s) as JsonObject
}
