package com.garmenix.printer.agent.escpos

import android.graphics.Bitmap
import timber.log.Timber
import java.io.ByteArrayOutputStream

/**
 * แปลงภาพเป็นคำสั่ง raster ESC/POS
 *
 * **Format GS v 0 m xL xH yL yH <raster data>** (m=0, normal density, 8 dots/byte)
 *  - xL xH = bytes per row
 *  - yL yH = จำนวนแถวของ band
 *  - data = bytes per row × rows  (MSB = leftmost dot ของ byte)
 *
 * **Threshold เรียบ ๆ** — ใช้ pixel luminance < [THRESHOLD] = ดำ
 *
 * การใส่ภาพ:
 *  - ความกว้าง `≤ 384` (58mm) หรือ `≤ 576` (80mm) ตาม [dotsForPaper]
 *  - ภาพที่กว้างเกิน maxWidthDots จะถูกตัดขอบขวา
 */
object RasterEncoder {

    const val BAND_ROWS = 48
    const val MAX_WIDTH_DOTS = 576

    /** เลือกความกว้างให้สมเหตุ — 80mm=576, 58mm=384 */
    fun dotsForPaper(paperWidth: String?): Int = when {
        // Null, blank, or any value not starting with "58" gets the 80mm width.
        paperWidth?.trim()?.startsWith("58") == true -> 384
        else -> 576
    }

    /**
     * แปลง bitmap ARGB_8888 → payload GS v 0 เป็น band (band ว่างใช้ ESC J feed)
     *
     * @param bitmap source bitmap (RGBA)
     * @param maxWidthDots cap horizontal width (default = 576)
     */
    fun encode(bitmap: Bitmap, maxWidthDots: Int = MAX_WIDTH_DOTS): ByteArray {
        val widthPx = bitmap.width
        val heightPx = bitmap.height
        val pixels = IntArray(widthPx * heightPx)
        bitmap.getPixels(pixels, 0, widthPx, 0, 0, widthPx, heightPx)
        return encodePixels(pixels, widthPx, heightPx, maxWidthDots)
    }

    // Pure-JVM entry (ไม่พึ่ง android.graphics)
    fun encodePixels(
        pixels: IntArray,
        width: Int,
        height: Int,
        maxWidthDots: Int = MAX_WIDTH_DOTS
    ): ByteArray {
        require(width % 8 == 0) { "raster width must be divisible by 8 (got $width)" }
        require(pixels.size >= width * height) { "pixels ${pixels.size} < ${width}x${height}" }

        // Clamps to 8..576 and rounds down to a multiple of 8, e.g. 390 becomes 384 and 0 becomes
        // 8.
        val capWidth = (maxWidthDots.coerceIn(8, MAX_WIDTH_DOTS) / 8) * 8
        if (width > capWidth) {
            Timber.w(
                "[Raster] ภาพกว้าง $width จุด เกินหัวพิมพ์ $capWidth จุด — ตัดขอบขวาทิ้ง " +
                    "(กันเครื่องพิมพ์อ่านภาพเป็นตัวอักษร)"
            )
        }
        val effectiveWidth = if (width > capWidth) capWidth else width
        val bytesPerRow = effectiveWidth / 8
        val rawSize = bytesPerRow * height
        val raw = ByteArray(rawSize)
        for (yy in 0 until height) {
            // The source stride stays the full width, so cropped rows still start at the right
            // pixel.
            val rowSrc = yy * width
            val rowDst = yy * bytesPerRow
            for (xx in 0 until effectiveWidth) {
                val px = pixels[rowSrc + xx]
                val r = (px shr 16) and 0xFF
                val g = (px shr 8) and 0xFF
                val b = px and 0xFF
                // Alpha is not read here; only the colour channels decide black or white.
                val luma = (r * 299 + g * 587 + b * 114) / 1000
                if (luma < THRESHOLD) {
                    val byteIdx = rowDst + (xx shr 3)
                    raw[byteIdx] = (raw[byteIdx].toInt() or (0x80 ushr (xx and 7))).toByte()
                }
            }
        }

        // พิมพ์เป็น band ละ BAND_ROWS แถว; band ที่ว่างทั้งหมดใช้ ESC J feed แทน
        val output = ByteArrayOutputStream(rawSize + 64)
        var y0 = 0
        while (y0 < height) {
            // The last band may be shorter, e.g. height 100 gives bands of 48, 48 and 4.
            val bandH = minOf(BAND_ROWS, height - y0)
            val srcStart = y0 * bytesPerRow
            val srcEnd = srcStart + bandH * bytesPerRow
            // skip blank bands
            var allWhite = true
            for (k in srcStart until srcEnd) {
                if (raw[k] != 0.toByte()) { allWhite = false; break }
            }
            if (!allWhite) {
                // GS v 0, mode 0, xL xH (bytes per row), yL yH (band height)
                val header = byteArrayOf(
                    0x1D, 0x76, 0x30, 0x00,
                    (bytesPerRow and 0xFF).toByte(),
                    ((bytesPerRow shr 8) and 0xFF).toByte(),
                    (bandH and 0xFF).toByte(),
                    ((bandH shr 8) and 0xFF).toByte(),
                )
                output.write(header)
                output.write(raw, srcStart, srcEnd - srcStart)
            } else {
                // band ขาวทั้งหมด → emit ESC J feed (ไม่ส่ง GS v 0 ที่มีแต่ byte เปล่า ๆ)
                var rowsLeft = bandH
                while (rowsLeft > 0) {
                    // ESC J takes a single byte, so feeds are split into chunks of at most 255
                    // rows.
                    val n = minOf(rowsLeft, 0xFF)
                    output.write(byteArrayOf(0x1B, 0x4A, n.toByte()))
                    rowsLeft -= n
                }
            }
            y0 += bandH
        }
        return output.toByteArray()
    }

    /**
     * This threshold differs from the 180 that ImageCache uses for logos.
     */
    private const val THRESHOLD = 170
}
