/*
 * Logs through Timber, opens LogActivity and reads its text view, where each LogBuffer line ends
 * in level, tag and message. It also checks that lines logged while the screen is stopped appear
 * after a restart, and that the clear button empties both the view and LogBuffer.
 */
package com.garmenix.printer.agent.ui

import android.view.ViewGroup
import com.garmenix.printer.agent.databinding.ActivityLogsBinding
import com.garmenix.printer.agent.util.LogBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import timber.log.Timber

/** The log screen shows what the app logged and clears it. */
@RunWith(RobolectricTestRunner::class)
class LogActivityTest {
    @Test
    fun showsALoggedLineAndClearsIt() {
        // LogBuffer is shared by the whole process, so it is emptied first to keep earlier tests'
        // lines out.
        LogBuffer.clear()
        Timber.tag("Queue").w("job J1 failed: paper out")
        val controller = Robolectric.buildActivity(LogActivity::class.java).setup()
        val b = ActivityLogsBinding.bind(controller.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
        assertTrue(b.tvLogs.text.toString(), b.tvLogs.text.lines().any { it.endsWith("] W Queue: job J1 failed: paper out") })

        // A line logged while the screen is in the background shows when it returns, tagged with its caller's class.
        controller.pause().stop()
        Timber.i("job J2 printed")
        controller.restart().resume()
        assertTrue(b.tvLogs.text.lines().any { it.endsWith("] I LogActivityTest: job J2 printed") })

        b.btnClearLogs.performClick()
        assertEquals("(no log lines yet — start the service or trigger an action)", b.tvLogs.text.toString())
        assertTrue(LogBuffer.snapshot().isEmpty())
    }
}
