package com.garmenix.printer.agent.ui

import android.content.DialogInterface
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.data.entity.DeadLetterEntity
import com.garmenix.printer.agent.data.entity.IdempotencyEntity
import com.garmenix.printer.agent.data.entity.PendingJobEntity
import com.garmenix.printer.agent.data.entity.PrinterCacheEntity
import com.garmenix.printer.agent.databinding.ActivityMaintenanceBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Issue 10: the maintenance screen counts the real database's tables and clears each of them. */
@RunWith(RobolectricTestRunner::class)
class MaintenanceActivityTest {
    private val app = ApplicationProvider.getApplicationContext<GarmeNixApp>()
    private val db get() = app.db

    @Before
    fun setUp() = runBlocking(Dispatchers.IO) {
        db.clearAllTables()
        db.pendingJobDao().insert(PendingJobEntity("J1", "P1", "receipt", null, "{}", 1L))
        db.pendingJobDao().insert(PendingJobEntity("J2", "P1", "receipt", null, "{}", 2L))
        db.deadLetterDao().insert(DeadLetterEntity("J0", "P1", "receipt", "{}", "cut off", 1L))
        listOf("test:1", "preview:2", "fin:CUT-3", "order-4").forEach { db.idempotencyDao().upsert(IdempotencyEntity(it, 1L)) }
        db.printerCacheDao().upsert(listOf(PrinterCacheEntity("P1", null, "Counter", "lan", "receipt", "127.0.0.1",
            9100, null, null, null, "CP874", null, 48, "80", null, false, 1, null, "text", 0L)))
    }

    @Test
    fun countsEachTableAndEachClearEmptiesItsOwn() {
        val activity = Robolectric.buildActivity(MaintenanceActivity::class.java).setup().get()
        val b = ActivityMaintenanceBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
        fun shows(pending: Int, dlq: Int, keys: Int, cache: Int) = uiWait {
            b.tvStorage.text.toString().lines().map { it.substringAfter(':').trim() } ==
                listOf("$pending", "$dlq", "$keys keys", "$cache")
        }
        shows(2, 1, 4, 1)
        assertTrue(b.tvDiagnostics.text.contains("• P1 | Counter | lan | 127.0.0.1:9100"))

        b.btnClearQueue.performClick(); shows(0, 1, 4, 1)
        b.btnClearDlq.performClick(); shows(0, 0, 4, 1)
        // The plain button clears only the transient (test/preview) keys.
        b.btnClearDedup.performClick(); shows(0, 0, 2, 1)
        b.btnClearCache.performClick(); shows(0, 0, 2, 0)
        assertTrue(b.tvDiagnostics.text.contains("(none — agent not synced yet)"))
        // Clearing every key, financial ones included, asks first.
        b.btnClearDedupAll.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shows(0, 0, 0, 0)
        assertEquals(0, runBlocking { db.idempotencyDao().count() })
    }

    @Test
    fun factoryResetWipesEverythingAndSendsTheDeviceToSetup() {
        app.identity.adoptIdentity("U-1", "token-1234567890", true, "Counter")
        app.config.laravelHost = "http://127.0.0.1:9"
        val activity = Robolectric.buildActivity(MaintenanceActivity::class.java).setup().get()
        ActivityMaintenanceBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)).btnFactoryReset.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        uiWait { activity.isFinishing }
        assertEquals(listOf(0, 0, 0, 0), runBlocking {
            listOf(db.pendingJobDao().count(), db.deadLetterDao().count(), db.idempotencyDao().count(), db.printerCacheDao().all().size)
        })
        assertEquals(null to "", app.identity.token to app.config.laravelHost)
        assertEquals(SetupActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
