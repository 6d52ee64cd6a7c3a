/*
 * Accumulates ESC/POS commands and text in one in-memory buffer: every method appends and returns
 * the same builder, and build copies out what was written. Text uses the charset fixed at
 * construction, while QR data is always UTF-8 and barcode data US-ASCII. The cut flag is read when
 * cut is called, so set it before appending the cut. Two-byte arguments go low byte first.
 */
package com.garmenix.printer.agent.escpos

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset

/**
 * ESC/POS byte builder: each call appends the standard command bytes and returns this builder,
 * so calls chain. Text is encoded in the printer's [encoding] ("utf-8", or a Thai code page
 * such as "CP874" / "TIS-620").
 */
class EscPos(encoding: String) {

    /**
     * Declaration order matters: align sends the ordinal, so LEFT, CENTER and RIGHT must stay 0, 1
     * and 2.
     */
    enum class Align { LEFT, CENTER, RIGHT }

    private val out = ByteArrayOutputStream()

    /**
     * Only "utf-8" or "utf8" (trimmed, any case) map directly; any other name goes to
     * Charset.forName, which throws for an unknown name, so a bad encoding fails at construction.
     */
    private val charset: Charset =
        if (encoding.trim().lowercase() in setOf("utf-8", "utf8")) Charsets.UTF_8 else Charset.forName(encoding.trim())

    /** When true, [cut] writes nothing (the cut is done through the vendor API instead). */
    private var suppressCut = false

    fun setSuppressCut(suppress: Boolean) {
        suppressCut = suppress
    }

    /** ESC @ — reset the printer. */
    fun init(): EscPos = raw(ESC, 0x40)

    /** ESC t n — select character code table n. */
    fun codePage(n: Int): EscPos = raw(ESC, 0x74, n)

    fun raw(bytes: ByteArray): EscPos = apply { out.write(bytes) }

    /**
     * Each Int is cut to its low byte by toByte, so callers mask or coerce values above 255
     * themselves.
     */
    private fun raw(vararg b: Int): EscPos = raw(ByteArray(b.size) { b[it].toByte() })

    /** Text in the printer encoding, without a line feed. */
    fun text(s: String): EscPos = raw(s.toByteArray(charset))

    fun lf(): EscPos = raw(LF)

    fun line(s: String): EscPos = text(s).lf()

    /** ESC d n — print and feed n lines. */
    fun feed(n: Int): EscPos = raw(ESC, 0x64, n.coerceIn(0, 255))

    /** GS V m — full cut (m = 0) or partial cut (m = 1). */
    fun cut(partial: Boolean = false): EscPos = if (suppressCut) this else raw(GS, 0x56, if (partial) 1 else 0)

    /** ESC p — pulse drawer pin 2: 50 ms on, 500 ms off. */
    fun drawer(): EscPos = raw(ESC, 0x70, 0, 25, 250)

    /** ESC a n — 0 left, 1 centre, 2 right. */
    fun align(a: Align): EscPos = raw(ESC, 0x61, a.ordinal)

    /** ESC E n — emphasised. */
    fun bold(on: Boolean): EscPos = raw(ESC, 0x45, if (on) 1 else 0)

    /** ESC - n — underline. */
    fun underline(on: Boolean): EscPos = raw(ESC, 0x2D, if (on) 1 else 0)

    /** GS B n — white-on-black. */
    fun invert(on: Boolean): EscPos = raw(GS, 0x42, if (on) 1 else 0)

    /** GS ! n — character width and height multipliers 1..8; no arguments resets to normal. */
    fun size(w: Int = 1, h: Int = 1): EscPos =
        raw(GS, 0x21, ((w.coerceIn(1, 8) - 1) shl 4) or (h.coerceIn(1, 8) - 1))

    /** ESC $ nL nH — absolute horizontal print position in dots from the line start. */
    fun absPos(dots: Int): EscPos = raw(ESC, 0x24, dots and 0xFF, (dots shr 8) and 0xFF)

    /** GS v 0 — 1-bit raster image, rows MSB-first, ceil(widthDots / 8) bytes per row. */
    fun raster(widthDots: Int, heightDots: Int, bytes: ByteArray): EscPos {
        // Width is rounded up to whole bytes, so 300 dots gives (300 + 7) / 8 = 38; bytes should
        // hold xBytes × heightDots bytes.
        val xBytes = (widthDots + 7) / 8
        // Mode 0, then xL xH yL yH: 38 bytes wide and 200 rows high is sent as 38, 0, 200, 0.
        raw(GS, 0x76, 0x30, 0, xBytes and 0xFF, (xBytes shr 8) and 0xFF, heightDots and 0xFF, (heightDots shr 8) and 0xFF)
        return raw(bytes)
    }

    /** GS ( k — QR code model 2, error correction M, module size 1..16, UTF-8 data. */
    fun nativeQr(payload: String, moduleSize: Int): EscPos {
        val data = payload.toByteArray(Charsets.UTF_8)
        // The store-data length counts the three bytes 0x31 0x50 0x30 ahead of the payload, so a
        // 10-byte payload gives pL 13, pH 0.
        val len = data.size + 3
        raw(GS, 0x28, 0x6B, 4, 0, 0x31, 0x41, 0x32, 0)
        raw(GS, 0x28, 0x6B, 3, 0, 0x31, 0x43, moduleSize.coerceIn(1, 16))
        raw(GS, 0x28, 0x6B, 3, 0, 0x31, 0x45, 0x31)
        raw(GS, 0x28, 0x6B, len and 0xFF, (len shr 8) and 0xFF, 0x31, 0x50, 0x30)
        raw(data)
        return raw(GS, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30)
    }

    /**
     * GS k (format m = 65..73) with GS h height, GS w module width and GS H text position
     * ("none", "above", "below", "both"). CODE128 data gets the "{B" code-set prefix.
     */
    fun barcode(type: String, data: String, height: Int, width: Int, hri: String): EscPos {
        // The type is upper-cased and stripped of non-alphanumerics, so "ean-13" matches EAN13;
        // any unknown name falls to 73 (CODE128).
        val m = when (type.uppercase().filter { it.isLetterOrDigit() }) {
            "UPCA" -> 65
            "UPCE" -> 66
            "EAN13", "JAN13" -> 67
            "EAN8", "JAN8" -> 68
            "CODE39" -> 69
            "ITF" -> 70
            "CODABAR", "NW7" -> 71
            "CODE93" -> 72
            else -> 73
        }
        // Any other value, including "below", prints the text below (2).
        val hriPos = when (hri.lowercase()) {
            "none", "off" -> 0
            "above", "top" -> 1
            "both" -> 3
            else -> 2
        }
        // Non-ASCII characters are replaced during encoding; for CODE128 the "{B" prefix counts
        // toward the length byte.
        val bytes = (if (m == 73) "{B$data" else data).toByteArray(Charsets.US_ASCII)
        raw(GS, 0x68, height.coerceIn(1, 255))
        raw(GS, 0x77, width.coerceIn(1, 6))
        raw(GS, 0x48, hriPos)
        raw(GS, 0x6B, m, bytes.size)
        return raw(bytes)
    }

    /**
     * Returns a copy of everything appended so far; the builder keeps its buffer and can go on
     * appending.
     */
    fun build(): ByteArray = out.toByteArray()

    private companion object {
        const val ESC = 0x1B
        const val GS = 0x1D
        const val LF = 0x0A
    }
}
