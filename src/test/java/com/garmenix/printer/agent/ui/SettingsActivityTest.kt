/*
 * Checks SettingsActivity against the app's shared config and identity. setUp gives every test a
 * host, a bootstrap key and an approved identity named Counter. open builds a fresh activity and
 * binds to the layout it already inflated under the content view. The first test saves through two
 * activities in turn. The second confirms unpair through its dialog, then reads what the stopped
 * service, identity, config and started activity show.
 */
package com.garmenix.printer.agent.ui

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.R
import com.garmenix.printer.agent.databinding.ActivitySettingsBinding
import com.garmenix.printer.agent.service.PrinterAgentService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = ApplicationProvider.getApplicationContext<GarmeNixApp>()

    @Before
    fun setUp() {
        app.config.laravelHost = "http://127.0.0.1:8001"
        app.config.bootstrapKey = "key"
        // U-1 and this token are the values that unpair is later expected to discard.
        app.identity.adoptIdentity("U-1", "token-1234567890", true, "Counter")
    }

    private fun open(): Pair<SettingsActivity, ActivitySettingsBinding> {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Binding to the content view's first child means the test works on the same widgets the
        // activity uses, not on a second inflated copy.
        return activity to ActivitySettingsBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
    }

    @Test
    fun saveStoresAChangedPollIntervalAndHostAndAnEmptyUrlIsRefused() {
        val (refusing, s1) = open()
        s1.etUrl.setText("  ")
        s1.etPoll.setText("9000")
        s1.btnSave.performClick()
        // A URL of two spaces is refused: the field gets the url_required error and the activity
        // stays open. Neither the host nor the poll interval changes, so the 9000 typed alongside
        // is not stored and the interval stays at 2000.
        assertEquals(refusing.getString(R.string.error_url_required), s1.etUrl.error)
        assertFalse(refusing.isFinishing)
        assertEquals("http://127.0.0.1:8001", app.config.laravelHost)
        assertEquals(2000L, app.config.pollIntervalMs)

        val (saving, s2) = open()
        // A new activity fills its URL field from the stored host.
        assertEquals("http://127.0.0.1:8001", s2.etUrl.text.toString())
        s2.etUrl.setText("http://127.0.0.1:8002")
        s2.etPoll.setText("5000")
        s2.btnSave.performClick()
        assertTrue(saving.isFinishing)
        assertEquals("http://127.0.0.1:8002", app.config.laravelHost)
        assertEquals(5000L, app.config.pollIntervalMs)
        assertEquals("Counter", app.identity.name)
    }

    @Test
    fun unpairStopsTheServiceWipesIdentityAndConfigAndReturnsToSetup() {
        app.config.pollIntervalMs = 5000L
        val (activity, s) = open()
        s.btnUnpair.performClick()
        // The unpair button only opens a confirmation dialog; nothing is wiped until its positive
        // button is clicked and the main looper is idled.
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(PrinterAgentService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertNull(app.identity.token)
        assertFalse(app.identity.approved)
        assertNotEquals("U-1", app.identity.uuid)
        assertEquals("", app.config.laravelHost)
        // The 5000 set before opening goes back to 2000, the same value the save test sees as the
        // starting interval.
        assertEquals(2000L, app.config.pollIntervalMs)
        assertFalse(app.config.isConfigured)
        val next: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(SetupActivity::class.java.name, next.component?.className)
        // With FLAG_ACTIVITY_CLEAR_TASK the existing task is cleared before SetupActivity starts,
        // so back cannot return to the settings screen.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(activity.isFinishing)
    }
}
