/*
 * Sets up process-wide services and prepares the process when the app starts. The database,
 * identity and config stores, Laravel client and customer display manager are each created lazily
 * on first access. The client is built from the same identity and config instances this class
 * holds. onCreate turns on whole-document WebView drawing, embeds the receipt fonts as CSS for
 * HtmlReceiptBuilder, plants the LogBuffer tree into Timber and then installs the crash handler.
 * Other code reaches these services through from(context).
 */
package com.garmenix.printer.agent

import android.app.Application
import android.content.Context
import android.util.Base64
import android.webkit.WebView
import com.garmenix.printer.agent.data.AppDatabase
import com.garmenix.printer.agent.data.identity.ConfigStore
import com.garmenix.printer.agent.data.identity.IdentityStore
import com.garmenix.printer.agent.escpos.HtmlReceiptBuilder
import com.garmenix.printer.agent.poller.LaravelClient
import com.garmenix.printer.agent.ui.CustomerDisplayManager
import com.garmenix.printer.agent.util.LogBuffer
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import timber.log.Timber

class GarmeNixApp : Application() {
    val db: AppDatabase by lazy { AppDatabase.get(this) }
    val identity: IdentityStore by lazy { IdentityStore(this) }
    val config: ConfigStore by lazy { ConfigStore(this) }
    /**
     * Reading this property also initialises the lazy identity and config stores, because the
     * client is constructed from them.
     */
    val laravelClient: LaravelClient by lazy { LaravelClient(identity, config) }

    /** จอลูกค้า (customer-display) */
    val customerDisplay: CustomerDisplayManager by lazy { CustomerDisplayManager(this) }

    override fun onCreate() {
        super.onCreate()
        // เปิด whole-document draw ของ WebView ก่อนสร้าง WebView ตัวแรก
        try { WebView.enableSlowWholeDocumentDraw() } catch (_: Throwable) {}
        // พก Sarabun เป็น data URI สำหรับ HtmlReceiptBuilder.
        installReceiptFonts()
        // The tree is planted before installCrashHandler so that the previous-crash report logged
        // there goes into the buffer.
        Timber.plant(LogBuffer.tree)
        installCrashHandler()
    }

    /** อ่าน TTF จาก assets ห่อเป็น data:font/ttf;base64,... */
    private fun dataUri(assetPath: String): String {
        val bytes = assets.open(assetPath).use { it.readBytes() }
        // NO_WRAP keeps the Base64 text on one line, so it fits inside the single-quoted url() of
        // the generated CSS.
        return "data:font/ttf;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    private fun installReceiptFonts() {
        try {
            val css = buildString {
                // Both faces share the family name Sarabun. The SemiBold file is registered as
                // weight 400 and Bold as 700, so normal text renders semibold.
                append("@font-face{font-family:'Sarabun';src:url('")
                    .append(dataUri("fonts/Sarabun-SemiBold.ttf"))
                    .append("');font-weight:400;}\n")
                append("@font-face{font-family:'Sarabun';src:url('")
                    .append(dataUri("fonts/Sarabun-Bold.ttf"))
                    .append("');font-weight:700;}\n")
            }
            // This is reached only after both font files have been read. Any failure skips the
            // assignment and only logs a warning.
            HtmlReceiptBuilder.fontFaceCss = css
            Timber.i("[Fonts] receipt fonts embedded as data URI")
        } catch (t: Throwable) {
            Timber.w("[Fonts] embed ล้มเหลว (${t.message}) — ใช้ file:///android_asset ตามเดิม")
        }
    }

    /**
     * บันทึก uncaught exception ลงไฟล์ + delegate ให้ handler เดิม
     * ตรวจไฟล์ last_crash.log ตอนเริ่ม + Timber.e() stack trace
     */
    private fun installCrashHandler() {
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Errors while logging or writing the file are swallowed, so the call to the previous
        // default handler always runs and normal crash handling still happens.
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            try {
                val trace = StringWriter().also { ex.printStackTrace(PrintWriter(it)) }
                val msg = "═══ CRASH on ${thread.name} ═══\n$trace"
                Timber.e(ex, "[FATAL] uncaught on ${thread.name}")
                // writeText overwrites the file, so only the most recent crash is kept.
                File(this.filesDir, "last_crash.log").writeText(msg + "\n\n--- end ---\n")
            } catch (_: Throwable) {}
            defaultHandler?.uncaughtException(thread, ex)
        }
        try {
            val crashFile = File(this.filesDir, "last_crash.log")
            // A saved crash is reported once at the next start and then deleted.
            if (crashFile.exists()) {
                Timber.e("Previous crash:\n${crashFile.readText()}")
                crashFile.delete()
            }
        } catch (_: Throwable) {}
    }

    companion object {
        /**
         * Throws ClassCastException if the manifest's application class is not GarmeNixApp.
         */
        fun from(ctx: Context): GarmeNixApp = ctx.applicationContext as GarmeNixApp
    }
}
