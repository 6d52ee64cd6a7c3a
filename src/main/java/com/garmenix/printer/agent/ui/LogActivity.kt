/*
 * Shows the shared log buffer as text, rebuilding it on create, on resume, and on refresh or clear
 * taps; clearing empties the buffer itself, not just the view.
 */
package com.garmenix.printer.agent.ui

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.garmenix.printer.agent.databinding.ActivityLogsBinding
import com.garmenix.printer.agent.util.LogBuffer

/**
 * Read-only view of the in-app log buffer, one line per entry with timestamp, level and tag.
 */
class LogActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLogsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLogsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.btnRefreshLogs.setOnClickListener { render() }
        binding.btnClearLogs.setOnClickListener {
            LogBuffer.clear()
            render()
        }
        render()
    }

    /**
     * Re-reading on resume picks up lines logged while another screen was in front.
     */
    override fun onResume() {
        super.onResume()
        render()
    }

    private fun render() {
        // Each entry becomes one line; an empty buffer yields an empty string, which the
        // placeholder text then replaces.
        val text = LogBuffer.snapshot().joinToString("\n") {
            "[${it.ts}] ${it.level} ${it.tag}: ${it.message}"
        }
        binding.tvLogs.text = text.ifEmpty { "(no log lines yet — start the service or trigger an action)" }
        // Keep the newest lines in view.
        binding.scroll.post { binding.scroll.fullScroll(View.FOCUS_DOWN) }
    }
}
