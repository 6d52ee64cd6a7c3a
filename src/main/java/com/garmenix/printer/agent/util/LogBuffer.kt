/*
 * Keeps the newest log lines in memory. Every Timber call reaches tree, whose log method hands the
 * line to add. add stamps the local time, maps the priority to one letter and trims the deque to
 * CAPACITY. add, snapshot and clear share the object's lock, so a reader never sees a half-trimmed
 * deque.
 */
package com.garmenix.printer.agent.util

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import timber.log.Timber

/**
 * Bounded in-memory log of the app: the Timber [tree] appends every line here, the log
 * screen and the diagnostics upload read the newest [CAPACITY] lines back.
 */
object LogBuffer {

    /** One log line: [ts] local time "MM-dd HH:mm:ss.SSS", [level] one letter (V/D/I/W/E/A). */
    data class Line(val ts: String, val level: String, val tag: String, val message: String)

    const val CAPACITY = 2000

    /**
     * The oldest line sits at the front and the newest at the back. The deque is touched only
     * inside the synchronized methods.
     */
    private val lines = ArrayDeque<Line>()
    /**
     * SimpleDateFormat keeps internal state, so it is used only within the synchronized add.
     */
    private val format = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)

    /**
     * The Timber tree that feeds this buffer. Like Timber's DebugTree, a line logged without
     * Timber.tag is tagged with the calling class's name.
     */
    val tree: Timber.Tree = object : Timber.DebugTree() {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            // Timber has already appended the stack trace of [t] to [message].
            add(priority, tag ?: "", message)
        }
    }

    @Synchronized
    private fun add(priority: Int, tag: String, message: String) {
        // Any priority other than the five listed, such as Log.ASSERT, reads "A".
        val level = when (priority) {
            Log.VERBOSE -> "V"
            Log.DEBUG -> "D"
            Log.INFO -> "I"
            Log.WARN -> "W"
            Log.ERROR -> "E"
            else -> "A"
        }
        lines.addLast(Line(format.format(Date()), level, tag, message))
        // Adding the 2001st line drops the oldest one, so the size never stays above 2000.
        while (lines.size > CAPACITY) lines.removeFirst()
    }

    /** A copy of the buffered lines, oldest first. */
    @Synchronized
    fun snapshot(): List<Line> = lines.toList()

    @Synchronized
    fun clear() = lines.clear()
}
