/*
 * Tests code pairing in SetupActivity against a backend server made per test. connect fills the
 * URL and code fields and clicks the connect button. assertNothingPaired checks that the config,
 * the identity, the backend's agent list and the started activities all stayed empty. The activity
 * is built in a field initializer, so each test gets a fresh one along with a fresh backend.
 */
package com.garmenix.printer.agent.ui

import androidx.test.core.app.ApplicationProvider
import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.R
import com.garmenix.printer.agent.databinding.ActivitySetupBinding
import com.garmenix.printer.agent.service.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class SetupActivityTest {
    private val app = ApplicationProvider.getApplicationContext<GarmeNixApp>()
    private val backend = BackendStandIn().start()
    private val activity = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
    private val screen = ActivitySetupBinding.bind(activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0))

    @After
    fun tearDown() = backend.stop()

    private fun connect(url: String, code: String) {
        screen.etUrl.setText(url)
        screen.etCode.setText(code)
        screen.btnConnectCode.performClick()
    }

    private fun assertNothingPaired() {
        assertFalse(app.config.isConfigured)
        assertNull(app.identity.token)
        assertTrue(backend.agents().isEmpty())
        // A null next activity means the readiness screen was never opened.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun emptyUrlOrCodeShowsItsErrorAndPairsNothing() {
        // Each field is checked on its own: a valid issued code does not save an empty URL, and a
        // correct URL does not save a code of one space.
        connect("", backend.issuePairingCode())
        assertEquals(activity.getString(R.string.error_url_required), screen.etUrl.error)
        connect(backend.baseUrl, " ")
        assertEquals(activity.getString(R.string.error_key_required), screen.etCode.error)
        assertTrue(screen.btnConnectCode.isEnabled)
        assertNothingPaired()
    }

    @Test
    fun issuedCodePairsStoresIdentityAndHostAndOpensReadiness() {
        // The trailing slash is expected to be dropped, since the stored host must equal baseUrl
        // without it. The name given when issuing the code becomes the identity's name.
        connect(backend.baseUrl + "/", backend.issuePairingCode("Front counter"))
        waitUntil { activity.isFinishing }
        assertEquals(ReadinessActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        val agent = backend.agents().single()
        assertEquals(agent.token, app.identity.token)
        assertEquals(agent.uuid, app.identity.uuid)
        assertEquals("Front counter", app.identity.name)
        assertEquals(backend.baseUrl, app.config.laravelHost)
        assertTrue(app.config.isConfigured)
    }

    @Test
    fun refusedCodeShowsTheBackendsReasonAndLeavesTheDeviceUnpaired() {
        // No code is issued in this test, so the backend's claim finds none and answers 422 with
        // its message. The status line shows that as "HTTP 422: " followed by the message.
        connect(backend.baseUrl, "000000")
        // The button being enabled again marks the failed request as finished.
        waitUntil { screen.btnConnectCode.isEnabled }
        assertEquals("HTTP 422: Invalid or used pairing code.", screen.tvStatus.text.toString())
        assertFalse(activity.isFinishing)
        assertNothingPaired()
    }
}
