package com.garmenix.printer.agent.escpos

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import timber.log.Timber

/**
 * Headless WebView "photo mode" rasterizer:
 *  - โหลด HTML ผ่าน loadDataWithBaseURL(baseUrl=file:///android_asset/)
 *    → ให้ @font-face ใน CSS หาไฟล์ฟอนต์แบบ relative ใต้ asset เจอ
 *  - รอ Sarabun โหลดเสร็จ (poll ผล JS ผ่าน evaluateJavascript callback บน main thread)
 *  - หาความสูง content จริง (scrollHeight / getBoundingClientRect)
 *  - capture ด้วย draw() onto Bitmap (ถ้าได้ภาพขาว ลอง capturePicture())
 *
 * WebView ต้องสร้าง/ใช้บน main thread → งาน WebView post ผ่าน Handler(main)
 * แต่ caller (coroutine) ยัง await อยู่ที่ใดก็ได้
 */
object HtmlRasterizer {
    private const val TIMEOUT_MS = 10_000L
    // cap ความสูงไว้กันหน้าเพี้ยน
    private const val MAX_HEIGHT_PX = 16_000

    // WebView รีใช้ (persistent, off-screen) — รีใช้แล้ว warm → render ต่อๆ ไปเร็วขึ้น
    private var shared: WebView? = null
    /**
     * Renders on the current shared WebView. Reset to 0 when one is created or dropped.
     */
    private var sharedUses = 0

    // recycle WebView หลังใช้ครบตามนี้
    @Volatile internal var recycleAfterRenders = 1

    private fun createWebView(context: Context) =
        WebView(context.applicationContext).apply {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null) // software raster otherwise draw() อาจเป็น blank
            settings.javaScriptEnabled = true
            settings.allowFileAccess = true
            // ตั้ง initial scale / text zoom = 100 + ปิด wide viewport
            // → CSS px = device px, layout กว้างเท่า widthPx
            setInitialScale(100)
            settings.textZoom = 100
            settings.useWideViewPort = false
            setBackgroundColor(Color.WHITE)
            // ไม่ต้อง attach — draw() วัดเนื้อหาได้โดยไม่ต้อง onscreen
        }

    private fun dropShared(v: WebView?) {
        // Only the current shared instance is dropped. `destroy` errors are ignored, and `shared`
        // is cleared either way.
        if (v != null && shared === v) {
            runCatching { v.stopLoading(); v.destroy() }
            shared = null
            sharedUses = 0
        }
    }

    // Mutex: shared WebView render ได้ทีละรายการ
    private val lock = Mutex()

    // monotonic render id — กัน stale `__zfr` ของ render ก่อน leak เข้าอันถัดไป
    private var renderSeq = 0L

    // Promise.all(document.fonts.load) บังคับโหลดทุก weight ที่หน้าใช้ → .then → rAF → window.__zfr=true
    // Kotlin poll จนกว่า __zid ตรงรอบนี้และ __zfr=true แล้วค่อยวัด/capture
    private const val FONT_POLL_INTERVAL_MS = 20L
    private const val FONT_POLL_MAX_MS = 3_000L

    // render ทีละรายการ; งาน WebView ทั้งหมดทำบน main thread
    suspend fun render(context: Context, html: String, widthPx: Int): Bitmap =
        lock.withLock {
            // Checked inside the lock. A bad width throws IllegalArgumentException before any
            // WebView work is posted.
            require(widthPx in 8..RasterEncoder.MAX_WIDTH_DOTS && widthPx % 8 == 0) { "raster width $widthPx ต้องอยู่ใน 8..576 และหาร 8 ลงตัว" }
            // The timeout starts only after the lock is held, so time spent waiting behind another
            // render does not count against the 10 s.
            withTimeout(TIMEOUT_MS) {
                suspendCancellableCoroutine { cont ->
                    val main = Handler(Looper.getMainLooper())
                    main.post { renderOnMain(context, widthPx, html, cont, main) }
                }
            }
        }

    private const val BLANK_LUMA_MAX = 200
    private const val BLANK_MIN_DARK_PIXELS = 50

    /**
     * Detect draw/capture that returned all-white bitmap (anti-aliased text still has some dark pixels).
     * Sample every 4th pixel of every 4th row for luma < 200, stop as soon as more than 50 are found
     * → quick path for real receipts, full scan only if really blank.
     */
    private fun isEffectivelyBlank(bmp: Bitmap): Boolean {
        val w = bmp.width
        val row = IntArray(w)
        var dark = 0
        var y = 0
        while (y < bmp.height) {
            bmp.getPixels(row, 0, w, 0, y, w, 1)
            var x = 0
            while (x < w) {
                val p = row[x]
                // Integer luma 0..255 with weights 299/587/114 summing to 1000. White gives 255
                // and black gives 0.
                val luma = ((p shr 16 and 0xFF) * 299 + (p shr 8 and 0xFF) * 587 + (p and 0xFF) * 114) / 1000
                // Only 1 in 16 pixels is sampled (every 4th column of every 4th row). The 51st
                // dark sample ends the scan as not blank.
                if (luma < BLANK_LUMA_MAX) if (++dark > BLANK_MIN_DARK_PIXELS) return false
                x += 4
            }
            y += 4
        }
        return true
    }

    // warm WebView + font ไว้ก่อน → job แรกไม่ต้องจ่ายค่า init ระหว่างพิมพ์จริง
    suspend fun prewarm(context: Context) {
        try {
            // Skips prewarm when no font CSS is available. Any render error is only logged.
            val fontFaceCss = HtmlReceiptBuilder.fontFaceCss ?: return
            val body = "<div>วอร์มฟอนต์ใบเสร็จ ๑๒๓๔๕๖๗๘๙๐</div>" +
                "<div style=\"font-weight:700\">วอร์มตัวหนา ABCDEFG 1234567890</div>" +
                "<div>ทดสอบวรรณยุกต์ กิ่งก้ำ ญู่ ฟื้น ฮูก</div>"
            val html = "<!doctype html><html><head><meta charset=\"utf-8\"><style>" + fontFaceCss +
                "body{font-family:'Sarabun';font-size:18px;line-height:1.6;margin:0}</style></head><body>" +
                body + "</body></html>"
            render(context, html, 384).recycle()
            Timber.i("[HtmlRasterizer] font prewarm OK")
        } catch (e: Throwable) {
            Timber.w("[HtmlRasterizer] font prewarm ล้มเหลว (${e.message}) — ใบแรกอาจช้ากว่าปกติ")
        }
    }

    private fun renderOnMain(
        context: Context, widthPx: Int, html: String,
        cont: CancellableContinuation<Bitmap>, main: Handler,
    ) {
        val id = ++renderSeq
        var webOrNull: WebView? = null
        var finished = false
        fun finish(result: Result<Bitmap>) {
            if (finished) return
            finished = true
            // ล้มเหลวหรือใช้ครบ recycleAfterRenders → ทิ้ง WebView; ไม่งั้นถอด client เดิมออกแล้วเก็บไว้ใช้ต่อ
            if (result.isSuccess && sharedUses < recycleAfterRenders) {
                // Replacing the client detaches this render's `onPageFinished` closure, so a later
                // page event cannot touch this render's state.
                runCatching { webOrNull?.webViewClient = WebViewClient() } // กัน callback ของรอบนี้ค้างไปรอบหน้า
            } else dropShared(webOrNull)
            webOrNull = null
            // After a timeout or cancel the continuation is no longer active. Resuming it then
            // would throw, so the late result is dropped.
            if (cont.isActive) cont.resumeWith(result)
        }

        fun capture(wv: WebView, height: Int) = runCatching {
            // The bitmap is at most 576 × 16000 × 4 bytes, about 36.9 MB.
            val h = height.coerceIn(8, MAX_HEIGHT_PX)
            wv.measure(
                View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY),
            )
            wv.layout(0, 0, widthPx, h)
            val bmp = Bitmap.createBitmap(widthPx, h, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            canvas.drawColor(Color.WHITE)
            wv.draw(canvas)
            // certain WebView builds returns blank via draw(); fall back to capturePicture (RecordingCanvas)
            if (isEffectivelyBlank(bmp)) {
                Timber.w("[HtmlRasterizer] draw() ได้ภาพขาว — ลอง capturePicture()")
                runCatching { wv.capturePicture()?.let { p ->
                    if (p.width > 0 && p.height > 0) { canvas.drawColor(Color.WHITE); canvas.drawPicture(p) }
                } }.onFailure { Timber.w("[HtmlRasterizer] capturePicture พัง: ${it.message}") }
            }
            // Checked again because capturePicture may be null, empty or failing, leaving the
            // first blank result in the bitmap.
            if (isEffectivelyBlank(bmp)) {
                bmp.recycle()
                throw IllegalStateException("raster: WebView วาดได้ภาพขาวเปล่า (ทั้ง draw และ capturePicture) — fallback text")
            } else bmp
        }.fold(onSuccess = { finish(Result.success(it)) }, onFailure = { finish(Result.failure(it)) })

        // อ่านความสูงจริงของหน้า แล้ว capture
        fun readHeight(wv: WebView) {
            // diagnostics: เตือนถ้า Sarabun weight ใดยังใช้ไม่ได้
            wv.evaluateJavascript("document.fonts.check('400 22px Sarabun')+'/'+document.fonts.check('700 22px Sarabun')") {
                // The callback value is JSON text such as "\"true/false\"", so a substring check
                // is enough here.
                if (it?.contains("false") == true) Timber.w("[HtmlRasterizer] Sarabun check(400/700)=$it — text อาจหาย/ใช้ font ระบบ")
            }
            val expr = "Math.ceil(Math.max(document.body.scrollHeight,document.body.getBoundingClientRect().height))"
            wv.evaluateJavascript(expr) { result ->
                val hPx = result?.trim()?.toDoubleOrNull()?.toInt() ?: 0
                if (hPx <= 0) finish(Result.failure(IllegalStateException("raster: page height = $result")))
                else capture(wv, hPx)
            }
        }

        // poll ทุก FONT_POLL_INTERVAL_MS จนกว่า __zid ตรงรอบนี้และ __zfr=true; เกิน FONT_POLL_MAX_MS → fail
        var fontWaited = 0L
        fun pollFonts(wv: WebView) {
            val probe = "window.__zid===$id&&window.__zfr===true"
            wv.evaluateJavascript(probe) { ok ->
                if (finished) return@evaluateJavascript
                if (ok == "true") {
                    readHeight(wv)
                    return@evaluateJavascript
                }
                // Only the sleep intervals are added, not the time each evaluateJavascript takes.
                // So up to 150 polls (3000 / 20) run, and the real wait can exceed 3 s.
                if (fontWaited >= FONT_POLL_MAX_MS) {
                    finish(Result.failure(IllegalStateException("raster: Sarabun ยังไม่พร้อมหลัง ${FONT_POLL_MAX_MS}ms — fallback text")))
                    return@evaluateJavascript
                }
                fontWaited += FONT_POLL_INTERVAL_MS
                main.postDelayed({ if (!finished) pollFonts(wv) }, FONT_POLL_INTERVAL_MS)
            }
        }

        try {
            val wv = (shared ?: run {
                val fresh = createWebView(context)
                shared = fresh
                sharedUses = 0
                fresh
            }).also { sharedUses++ }
            webOrNull = wv
            var polling = false

            wv.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    if (finished) return
                    // Promise.all(document.fonts.load(...)) บังคับโหลดทุก weight ก่อนวัดสูง
                    // แล้วเซ็ต window.__zfr=true หลัง 1 rAF
                    val primer = "(function(){" +
                        "if(window.__zfr!==undefined)return;" +
                        "window.__zfr=false;" +
                        "Promise.all([" +
                        "document.fonts.load('400 22px Sarabun')," +
                        "document.fonts.load('700 22px Sarabun')" +
                        "]).catch(function(){}).then(function(){" +
                        "requestAnimationFrame(function(){window.__zfr=true;});" +
                        "});" +
                        "})()"
                    wv.evaluateJavascript(primer, null)
                    if (!polling) {
                        polling = true
                        pollFonts(wv)
                    }
                }
            }

            // lay out ให้ width ถูกก่อนโหลด จากนั้น loadDataWithBaseURL ครั้งเดียว
            // base "file:///android_asset/" ให้ path ฟอนต์แบบ relative ใน @font-face หาเจอ
            wv.measure(
                View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY),
            )
            // Height 1 only fixes the layout width to `widthPx` before loading. The real height is
            // applied in `capture`.
            wv.layout(0, 0, widthPx, 1)
            wv.loadDataWithBaseURL("file:///android_asset/", tagRender(html, id), "text/html", "utf-8", null)
        } catch (t: Throwable) {
            finish(Result.failure(t))
        }

        // The cancellation handler can run on any thread, so `finish` is posted to main, where the
        // WebView and the `finished` flag live. If the render already finished, this is a no-op.
        cont.invokeOnCancellation { main.post { finish(Result.failure(InterruptedException("raster cancelled"))) } }
    }

    // แทรก __zid หลัง <head> (หรือไว้หน้าสุดถ้าไม่มี) เพื่อให้ poll รู้ว่าหน้านี้เป็นของ render ไหน
    // ไม่งั้น stale __zfr=true จาก render ก่อน leak
    private fun tagRender(html: String, id: Long): String {
        val tag = "<script>window.__zid=$id;</script>"
        val i = html.indexOf("<head>", ignoreCase = true)
        // 6 is the length of "<head>". A head tag with attributes does not match, so the script
        // goes in front of the whole page.
        return if (i >= 0) html.substring(0, i + 6) + tag + html.substring(i + 6) else tag + html
    }
}
