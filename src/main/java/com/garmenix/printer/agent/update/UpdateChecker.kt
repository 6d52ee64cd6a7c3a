/*
 * Checks the backend for a newer agent build and chooses one of four outcomes: install an already
 * downloaded and hash-verified APK, download it silently, ask the user, or do nothing. The network
 * check runs on an IO coroutine, and every dialog or download is sent to the main thread. All
 * paths share one fixed file in the app's external Downloads directory. startDownload stores the
 * update in pendingUpdate before it enqueues the download, so the completion receiver knows which
 * sha256 to check before it opens the installer through FileProvider.
 */
package com.garmenix.printer.agent.update

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.garmenix.printer.agent.BuildConfig
import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.poller.LatestVersionResponse
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * UpdateChecker — checks the backend for a newer agent build and installs it.
 *
 * Flow:
 *   1. checkInBackground() asks the Laravel client for the latest version
 *      for our platform, app type and current versionName.
 *   2. If newer:
 *      a. If APK already cached in Downloads + sha256 matches → prompt install
 *      b. If auto-download enabled (config.updateAutoDownload) and in quiet
 *         hours (or the update is mandatory) → start DownloadManager fetch
 *      c. Otherwise → prompt the user, unless it's business hours and
 *         prompting during business hours is off
 */
object UpdateChecker {

    /**
     * Used for both the DownloadManager request and the installer intent, so the package installer
     * accepts the content URI.
     */
    private const val MIME = "application/vnd.android.package-archive"
    /**
     * cachedApkFor, startDownload and launchInstaller all find the APK by this name, so they must
     * agree on it.
     */
    private fun updateFilename(): String = "garmenix-printer-agent-update.apk"

    /**
     * Makes checkInBackground run once per process unless forced. It is volatile because it is
     * written and read from different threads.
     */
    @Volatile private var checkedThisLaunch = false
    /**
     * Written on the main thread by startDownload and read later by the completion receiver to
     * pick the expected sha256.
     */
    @Volatile private var pendingUpdate: LatestVersionResponse? = null
    private val checkScope = CoroutineScope(Dispatchers.IO)

    fun checkInBackground(context: Context, force: Boolean = false) {
        // The flag is set before the network call, so a failed or null response still counts as
        // this launch's check, and a second call during the request returns at once.
        if (checkedThisLaunch && !force) return
        checkedThisLaunch = true
        checkScope.launch {
            val app = GarmeNixApp.from(context)
            val info = app.laravelClient.latestVersion(
                "android",
                BuildConfig.VERSION_NAME,
                "printer_agent",
            )
            // A null response, ok false, a version that is not newer, or a blank URL all end the
            // check without any UI.
            if (info == null || !info.ok || !info.isNewer() || info.downloadUrl.isNullOrBlank()) return@launch
            handleUpdateFound(context, info)
        }
    }

    /**
     * Runs on the IO coroutine. Example: not mandatory, outside quiet hours, business prompting
     * off and no cached file gives shouldPrompt false, so B fails on quiet/mandatory, C fails, and
     * only the log runs. A cached file with shouldPrompt false also reaches the log, because B and
     * C need cached to be null.
     */
    private fun handleUpdateFound(context: Context, info: LatestVersionResponse) {
        val app = GarmeNixApp.from(context)
        // This call may delete the file as a side effect when verification fails.
        val cached = cachedApkFor(context, info)
        val isQuiet = app.config.isInQuietHours()
        val shouldPrompt = info.mandatory || isQuiet || app.config.updatePromptDuringBusiness

        // Case A: APK already downloaded + verified — prompt install immediately
        if (cached != null && shouldPrompt) {
            checkScope.launch(Dispatchers.Main) { promptInstallCached(context, info, cached) }
            return
        }
        // Case B: auto-download in quiet hours or when mandatory
        if (cached == null && app.config.updateAutoDownload && (isQuiet || info.mandatory)) {
            checkScope.launch(Dispatchers.Main) { startDownload(context, info) }
            return
        }
        // Case C: prompt user
        if (cached == null && shouldPrompt) {
            checkScope.launch(Dispatchers.Main) { promptInstall(context, info) }
            return
        }
        // Business hours — stay silent.
        Timber.i("[UpdateChecker] deferring prompt — business hours + no cached file")
    }

    /**
     * Look in the Downloads dir for a previously-downloaded APK. If present,
     * verify it against the backend's sha256; without one it is discarded.
     */
    private fun cachedApkFor(context: Context, info: LatestVersionResponse): File? {
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        val file = File(dir, updateFilename())
        if (!file.exists()) return null
        // If backend advertises sha256 — verify before using
        val expected = info.sha256
        if (expected != null) {
            val actual = runCatching {
                val md = MessageDigest.getInstance("SHA-256")
                file.inputStream().use { ins ->
                    val buf = ByteArray(8192); var n: Int
                    // read returns -1 at end of stream, so the loop stops on any value that is not
                    // positive.
                    while (ins.read(buf).also { n = it } > 0) md.update(buf, 0, n)
                }
                // Produces lowercase hex, and the comparison below ignores case, so an uppercase
                // backend hash still matches.
                md.digest().joinToString("") { "%02x".format(it) }
            }.getOrNull()
            // A file that can't be hashed or doesn't match is discarded.
            if (actual == null || !actual.equals(expected, ignoreCase = true)) {
                file.delete()
                return null
            }
        } else {
            // Without a sha256 the file can't be told from an earlier update's, so it is discarded.
            file.delete()
            return null
        }
        return file
    }

    /**
     * Runs on the main thread. The positive button installs from the fixed file path rather than
     * from the file argument.
     */
    private fun promptInstallCached(context: Context, info: LatestVersionResponse, file: File) {
        AlertDialog.Builder(context)
            .setTitle("ดาวน์โหลดเสร็จแล้ว: ${info.version}")
            .setMessage("APK พร้อมติดตั้ง — กดเพื่อเริ่ม")
            .setPositiveButton("ติดตั้งเลย") { _, _ -> launchInstaller(context) }
            .setNegativeButton("ภายหลัง", null)
            .setCancelable(!info.mandatory)
            .show()
    }

    /**
     * Notes are cut to 400 characters, and null or blank notes drop the details section. Declining
     * a mandatory update closes the task only when the context is an Activity.
     */
    private fun promptInstall(context: Context, info: LatestVersionResponse) {
        val notes = (info.releaseNotes ?: "").take(400)
        AlertDialog.Builder(context)
            .setTitle("มีอัพเดทใหม่: ${info.version}")
            .setMessage(
                buildString {
                    append("เวอร์ชั่นปัจจุบัน: ${BuildConfig.VERSION_NAME}\n")
                    append("เวอร์ชั่นใหม่: ${info.version}\n\n")
                    if (notes.isNotBlank()) append("รายละเอียด:\n$notes")
                },
            )
            .setPositiveButton("อัพเดท") { _, _ -> startDownload(context, info) }
            .setNegativeButton(if (info.mandatory) "ปิดแอป" else "ภายหลัง") { _, _ ->
                // Mandatory + user declined — close the app.
                if (info.mandatory) (context as? Activity)?.finishAffinity()
            }
            .setCancelable(!info.mandatory)
            .show()
    }

    private fun startDownload(context: Context, info: LatestVersionResponse) {
        val url = info.downloadUrl ?: return
        // Any URL starting with "http", which includes https, is used as is. A relative path is
        // appended to laravelHost after trailing slashes are trimmed, so a host ending in "/" plus
        // "/apk" gives a single slash.
        val absoluteUrl = if (url.startsWith("http")) url
        else "${GarmeNixApp.from(context).config.laravelHost.trimEnd('/')}$url"

        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val req = DownloadManager.Request(Uri.parse(absoluteUrl))
            .setTitle("GarmeNix Agent Update ${info.version}")
            .setDescription("กำลังดาวน์โหลด APK ${info.version}")
            .setMimeType(MIME)
            .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, updateFilename())
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        // Set before enqueue so the receiver can read it. It stays set even when enqueue fails.
        pendingUpdate = info
        runCatching {
            dm.enqueue(req)
        }.onSuccess { id ->
            Toast.makeText(context, "กำลังดาวน์โหลด ${info.version}…", Toast.LENGTH_SHORT).show()
            // The receiver is tied to the id returned by enqueue. Broadcasts for other downloads
            // are ignored and leave it registered.
            registerCompleteReceiver(context, id)
        }.onFailure {
            Toast.makeText(context, "ดาวน์โหลดล้มเหลว: ${it.message}", Toast.LENGTH_LONG).show()
        }
    }

    private fun registerCompleteReceiver(context: Context, downloadId: Long) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                // A missing extra becomes -1 and is treated like a foreign download.
                val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) ?: -1L
                if (id != downloadId) return
                // Unregistering after the first match stops a repeated broadcast from opening the
                // installer again. Failures here are ignored.
                try { ctx?.unregisterReceiver(this) } catch (_: Throwable) {}
                ctx?.let { c ->
                    val pending = pendingUpdate
                    // A download with no sha256 to check is installed as it is.
                    if (pending?.sha256 != null && cachedApkFor(c, pending) == null) {
                        Timber.w("[UpdateChecker] downloaded APK failed sha256 verification")
                        return
                    }
                    launchInstaller(c)
                }
            }
        }
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // Exported so the system DownloadManager's broadcast can reach the receiver.
        ContextCompat.registerReceiver(
            context, receiver, filter, ContextCompat.RECEIVER_EXPORTED,
        )
    }

    /**
     * Shared by the dialog button and the completion receiver, and it always reads the fixed
     * filename. The content URI needs a FileProvider declared with the authority
     * packageName.fileprovider.
     */
    private fun launchInstaller(context: Context) {
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        val file = File(dir, updateFilename())
        if (!file.exists()) {
            Timber.w("[UpdateChecker] downloaded file missing: $file")
            return
        }
        val uri: Uri = FileProvider.getUriForFile(
            context, "${context.packageName}.fileprovider", file,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, MIME)
            // NEW_TASK allows starting from a non-Activity context such as the receiver's. The
            // read grant lets the installer open the content URI.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        }
        runCatching { context.startActivity(intent) }.onFailure {
            Toast.makeText(context, "เปิดตัวติดตั้งไม่ได้: ${it.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * After this, the next checkInBackground call runs even without force.
     */
    fun resetCheckedFlag() { checkedThisLaunch = false }
}
