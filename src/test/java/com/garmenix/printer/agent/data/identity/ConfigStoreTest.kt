/*
 * Checks ConfigStore.isInQuietHours at half past the hour for three windows: the default one, one
 * that wraps past midnight, and one whose end equals its start.
 */
package com.garmenix.printer.agent.data.identity

import androidx.test.core.app.ApplicationProvider
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The update quiet window, including one that wraps past midnight. */
@RunWith(RobolectricTestRunner::class)
class ConfigStoreTest {
    @Test
    fun quietHoursHandleMidnightWrapAndDisabledWindow() {
        val config = ConfigStore(ApplicationProvider.getApplicationContext())
        // Each hour is probed at minute 30, so 5 means 05:30.
        fun quietAt(vararg hours: Int) = hours.map { config.isInQuietHours(LocalTime.of(it, 30)) }

        // 00:30 is outside, 01:30 and 04:30 are inside, and 05:30 is outside. The start hour
        // counts as quiet and the end hour does not.
        assertEquals(listOf(false, true, true, false), quietAt(0, 1, 4, 5)) // default 01:00-05:00
        config.updateQuietStartHour = 22
        config.updateQuietEndHour = 6
        // The window 22 to 6 wraps past midnight: 22:30, 23:30 and 05:30 are quiet, while 21:30,
        // 06:30 and 12:30 are not.
        assertEquals(listOf(false, true, true, true, false, false), quietAt(21, 22, 23, 5, 6, 12))
        config.updateQuietEndHour = 22
        // When start equals end, here 22 to 22, no hour is quiet.
        assertEquals(listOf(false, false), quietAt(22, 3))
    }
}
