package com.garmenix.printer.agent.escpos

/**
 * RasterLogo — 1-bit packed pixels
 *
 * Layout: row-major, MSB-first ของ byte 0 = dot ซ้ายสุดของ row 0
 *   - `bytes.size == ceil(widthDots / 8) * heightDots`  (row pixel count ต้อง multiple of 8)
 */
data class RasterLogo(
    val widthDots: Int,
    val heightDots: Int,
    val bytes: ByteArray
) {
    /**
     * The generated equals would compare the array by reference; this compares its contents.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RasterLogo) return false
        return widthDots == other.widthDots &&
            heightDots == other.heightDots &&
            bytes.contentEquals(other.bytes)
    }

    /**
     * Uses contentHashCode so the hash agrees with the content-based equals.
     */
    override fun hashCode(): Int {
        var r = widthDots
        r = 31 * r + heightDots
        r = 31 * r + bytes.contentHashCode()
        return r
    }
}
