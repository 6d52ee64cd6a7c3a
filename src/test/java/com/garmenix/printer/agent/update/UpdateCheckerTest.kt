/*
 * Exercises UpdateChecker against the backend server, using Robolectric's DownloadManager and
 * activity shadows. setUp resets the checker's checked flag, registers the app as 2.10.1 and
 * offers a temp file as release 2.10.2. It then sets the quiet window to begin at the current
 * hour, so a check made now falls inside it. The tests follow a request through the download
 * shadow, the completion broadcast and the install intent. They also check that a cached file that
 * cannot be verified is removed, and compare version strings.
 */
package com.garmenix.printer.agent.update

import com.garmenix.printer.agent.service.waitUntil
import android.app.DownloadManager
import android.content.Intent
import android.os.Environment
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.poller.LatestVersionResponse
import com.garmenix.printer.agent.ui.MainActivity
import java.io.File
import java.time.LocalTime
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStandIn

/** The app update check against the backend, its download and its install. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {
    private val app = ApplicationProvider.getApplicationContext<GarmeNixApp>()
    private val backend = BackendStandIn().start()
    /**
     * createTempFile adds a random part to the prefix, so the test reads apk.name rather than
     * assuming a name. The download URL checked below is built from that name.
     */
    private val apk = File.createTempFile("agent-2.10.2", ".apk").apply { writeText("new build") }
    private val downloads get() = shadowOf(app.getSystemService(DownloadManager::class.java))
    private val updateFile get() =
        File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "garmenix-printer-agent-update.apk")

    @Before
    fun setUp() {
        UpdateChecker.resetCheckedFlag()
        app.config.laravelHost = backend.baseUrl
        app.config.bootstrapKey = backend.bootstrapKey
        // Registering with the bootstrap key gives the app a token, which the backend requires on
        // its latest-version path.
        runBlocking { app.laravelClient.ensureRegistered(null, 0, "2.10.1") }
        backend.setLatestVersion("2.10.2", apk)
        // A quiet window around the current hour.
        val hour = LocalTime.now().hour
        app.config.updateQuietStartHour = hour
        // For example, at hour 23 the window runs from 23 to 1, with the modulo wrapping past
        // midnight.
        app.config.updateQuietEndHour = (hour + 2) % 24
    }

    @After
    fun tearDown() = backend.stop()

    @Test
    fun resumeInQuietHoursDownloadsNewerBuildThenOpensInstaller() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // No explicit check call is made here; building and resuming MainActivity is what leads to
        // the download request.
        waitUntil { downloads.requestCount == 1 }
        val request = shadowOf(downloads.getRequest(0)) // the shadow numbers requests from 0
        assertEquals("${backend.baseUrl}/downloads/${apk.name}", request.uri.toString())
        assertEquals(updateFile.path, request.destination?.path)

        // The download manager finishes the file and announces it.
        apk.copyTo(updateFile, overwrite = true)
        // A download id of 0 is the id of the one request checked above.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        shadowOf(Looper.getMainLooper()).idle()
        // Other activities may have been started first, so the queue is drained up to the first
        // ACTION_VIEW intent.
        val install = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertEquals("content://${app.packageName}.fileprovider/downloads/garmenix-printer-agent-update.apk", install.data?.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
        // Masking with the flag checks only that read permission on the content URI is granted,
        // whatever other flags are set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        controller.pause().stop().destroy()
    }

    @Test
    fun cachedApkThatCantBeVerifiedIsDeletedAndDownloadedAgain() {
        updateFile.parentFile!!.mkdirs()
        updateFile.writeText("stale build")
        // The stale file's content does not match the sha256 the backend sends for the apk. It is
        // expected to be deleted, with a fresh download requested.
        UpdateChecker.checkInBackground(app)
        waitUntil { downloads.requestCount == 1 }
        assertFalse(updateFile.exists())

        // Without a sha256 from the backend, an earlier update's file is not taken for this one.
        backend.setLatestVersion("2.10.2", apk, withSha256 = false)
        updateFile.writeText("stale build")
        UpdateChecker.checkInBackground(app, force = true)
        waitUntil { downloads.requestCount == 2 }
        assertFalse(updateFile.exists())
    }

    @Test
    fun onlyAHigherVersionCountsAsNewer() {
        // The expectations treat the current build as 2.10.1. A null version, the same version,
        // the same with a v prefix and -beta suffix, and 2.9.9 are not newer, while 2.10.2, 2.11
        // and 3 are. So parts compare as numbers (9 below 10), and fewer parts still win when a
        // leading part is higher.
        fun newer(v: String?) = LatestVersionResponse(ok = true, version = v).isNewer()
        assertEquals(
            listOf(false, false, false, false, true, true, true),
            listOf(null, "2.10.1", "v2.10.1-beta", "2.9.9", "2.10.2", "2.11", "3").map(::newer),
        )
    }
}
