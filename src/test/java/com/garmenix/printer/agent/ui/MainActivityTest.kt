package com.garmenix.printer.agent.ui

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun unpairedDeviceIsSentToSetup() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val next: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(SetupActivity::class.java.name, next.component?.className)
    }
}
