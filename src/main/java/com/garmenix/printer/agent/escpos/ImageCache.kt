/*
 * Turns an image URL into a 1-bit RasterLogo and keeps up to ten results keyed by URL plus width
 * rounded up to a multiple of 8. getOrLoad checks the cache, downloads on a miss or expired entry,
 * decodes with BitmapFactory, then bitmapToRaster scales, composites onto white and thresholds
 * into packed MSB-first bits. Because getOrLoad is synchronized, a slow download blocks every
 * other caller, including clear, for up to the connect and read timeouts.
 */
package com.garmenix.printer.agent.escpos

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import java.net.HttpURLConnection
import java.net.URL

/**
 * Cache รูป logo จาก URL → RasterLogo (1-bit packed bits)
 * 
 * Behavior:
 *  - TTL 30 นาที
 *  - In-memory LRU (max 10 entries)
 *  - Invalidate ผ่าน [clear] หรือ key (URL + targetWidthDots)
 *
 * Thread-safe ผ่าน synchronized block
 */
object ImageCache {

    private const val MAX_ENTRIES = 10
    private const val TTL_MS = 30 * 60 * 1000L   // 30 นาที
    private const val DOWNLOAD_TIMEOUT_MS = 2_500
    private const val MAX_HEIGHT_DOTS = 320

    private data class Entry(val raster: RasterLogo, val createdAt: Long)

    /**
     * Access order (the true flag) makes each get count as a use, so removeEldestEntry drops the
     * least recently read key once an eleventh entry goes in.
     */
    private val cache = object : LinkedHashMap<String, Entry>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Entry>) =
            size > MAX_ENTRIES
    }

    /**
     * คืน RasterLogo (cache hit ทันที / miss จะ download synchronous)
     * `targetWidthDots` จะถูกปัดขึ้นเป็น multiple-of-8
     *
     * **ถ้า download ล้มเหลว → throw**
     */
    @Synchronized
    fun getOrLoad(url: String, targetWidthDots: Int): RasterLogo {
        // Rounds up to whole bytes per row: 380 becomes 384, 385 becomes 392.
        val wFixed = ((targetWidthDots + 7) / 8) * 8
        val key = "$url|$wFixed"
        val now = System.currentTimeMillis()
        // An entry 30 minutes old or more is removed and reloaded, not returned.
        cache[key]?.let { entry ->
            if (now - entry.createdAt < TTL_MS) return entry.raster
            cache.remove(key)
        }
        // A failed download throws out of getOrLoad and leaves nothing cached for this key.
        val raster = download(url, wFixed)
        // The timestamp is taken before the download, so the TTL counts from the request start.
        cache[key] = Entry(raster, now)
        return raster
    }

    @Synchronized
    fun clear() {
        cache.clear()
    }

    private fun download(url: String, widthDots: Int): RasterLogo {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = DOWNLOAD_TIMEOUT_MS
            readTimeout = DOWNLOAD_TIMEOUT_MS
            instanceFollowRedirects = true
            requestMethod = "GET"
        }
        val bytes = try {
            // Any status outside 200..299 throws here, and the finally block still disconnects.
            if (conn.responseCode !in 200..299) {
                throw IllegalStateException("HTTP ${conn.responseCode}")
            }
            conn.inputStream.use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
        val original = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw IllegalStateException("BitmapFactory returned null for $url")
        return try {
            bitmapToRaster(original, widthDots)
        } finally {
            // free bitmap ต้นฉบับทันทีหลังแปลงเสร็จ
            if (!original.isRecycled) original.recycle()
        }
    }

    /**
     * แปลง Bitmap → 1-bit payload (packed bits, MSB first)
     *  - วาดลงบน white background ก่อน (จัดการ alpha)
     *  - threshold → 1-bit (alpha > 32 และ luma < 180 = ดำ)
     *  - cap height ที่ MAX_HEIGHT_DOTS ป้องกัน logo ยาวเกิน
     */
    private fun bitmapToRaster(src: Bitmap, targetWidthDots: Int): RasterLogo {
        val ratio = targetWidthDots.toFloat() / src.width.toFloat()
        val targetHeightRaw = (src.height * ratio).toInt()
        // A tall image is squashed to 320 rows, since the width stays fixed; for example, 200x100
        // at 384 dots gives ratio 1.92 and 192 rows.
        val targetHeight = targetHeightRaw.coerceIn(1, MAX_HEIGHT_DOTS)
        // createScaledBitmap is skipped when the size already matches, so scaled may be src
        // itself.
        val scaled = if (src.width == targetWidthDots && src.height == targetHeight) src
            else Bitmap.createScaledBitmap(src, targetWidthDots, targetHeight, true)

        // แปลงเป็น ARGB_8888 บน white background (จัดการ alpha)
        val bg = Bitmap.createBitmap(targetWidthDots, targetHeight, Bitmap.Config.ARGB_8888)
        return try {
            Canvas(bg).apply {
                // The white fill means transparent areas of the logo come out white, not black.
                drawColor(Color.WHITE)
                drawBitmap(scaled, 0f, 0f, null)
            }

            val w = targetWidthDots
            val h = targetHeight
            val bytesPerRow = w / 8
            val out = ByteArray(bytesPerRow * h)

            for (y in 0 until h) {
                for (x in 0 until w) {
                    val px = bg.getPixel(x, y)
                    val r = (px shr 16) and 0xFF
                    val g = (px shr 8) and 0xFF
                    val b = px and 0xFF
                    val a = (px shr 24) and 0xFF
                    // Weighted luma: grey (100,100,100) gives 100, which is under 180 and prints
                    // black.
                    val luma = (r * 299 + g * 587 + b * 114) / 1000
                    // alpha <= 32 → treat as transparent (white)
                    val isBlack = a > 32 && luma < 180
                    if (isBlack) {
                        // For x = 10, the byte is the second in the row and the bit is 0x80 shr 2
                        // = 0x20.
                        val byteIdx = y * bytesPerRow + (x / 8)
                        val bit = 0x80 shr (x % 8)
                        out[byteIdx] = (out[byteIdx].toInt() or bit).toByte()
                    }
                }
            }
            RasterLogo(widthDots = w, heightDots = h, bytes = out)
        } finally {
            // src belongs to download, which recycles it, so only a separate scaled copy is
            // recycled here.
            if (scaled !== src && !scaled.isRecycled) scaled.recycle()
            if (!bg.isRecycled) bg.recycle()
        }
    }
}
