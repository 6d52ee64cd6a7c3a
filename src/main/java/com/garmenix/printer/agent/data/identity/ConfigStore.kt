package com.garmenix.printer.agent.data.identity

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalTime

/**
 * App configuration stored in SharedPreferences.
 *
 * The Laravel connection (host + bootstrap key) is set through the setup wizard or the
 * Settings screen.
 */
class ConfigStore(context: Context) {

    private val prefs = context.getSharedPreferences("garmenix_config", Context.MODE_PRIVATE)

    /** Laravel base host the agent talks to, e.g. "http://203.0.113.10:8080". */
    var laravelHost: String
        get() = prefs.getString(K_HOST, null).orEmpty()
        set(v) = prefs.edit().putString(K_HOST, v.trim().trimEnd('/')).apply()

    /** Shared bootstrap key. */
    var bootstrapKey: String
        get() = prefs.getString(K_KEY, null) ?: "<bootstrap-key>"
        set(v) = prefs.edit().putString(K_KEY, v).apply()

    /**
     * Central update-server origin. DISTINCT from laravelHost.
     * Falls back to DEFAULT_CENTRAL_URL when unset or blank.
     */
    var centralUrl: String
        get() = prefs.getString(K_CENTRAL, null).orEmpty().ifBlank { DEFAULT_CENTRAL_URL }
        set(v) = prefs.edit().putString(K_CENTRAL, v.trim().trimEnd('/')).apply()

    var pollIntervalMs: Long
        get() = prefs.getLong(K_POLL, 2000L)
        set(v) = prefs.edit().putLong(K_POLL, v.coerceAtLeast(500L)).apply()

    var timeoutMs: Long
        get() = prefs.getLong(K_TIMEOUT, 8000L)
        set(v) = prefs.edit().putLong(K_TIMEOUT, v.coerceAtLeast(1000L)).apply()

    var pollerEnabled: Boolean
        get() = prefs.getBoolean(K_ENABLED, true)
        set(v) = prefs.edit().putBoolean(K_ENABLED, v).apply()

    /** Port of the local print server. */
    var serverPort: Int
        get() = prefs.getInt(K_PORT, 3100)
        set(v) = prefs.edit().putInt(K_PORT, v).apply()

    var serverApiKey: String
        get() = prefs.getString(K_SERVER_KEY, "<server-api-key>").orEmpty()
        set(v) = prefs.edit().putString(K_SERVER_KEY, v).apply()

    /** Print-retry settings. */
    var retryCount: Int
        get() = prefs.getInt(K_RETRY, 3)
        set(v) = prefs.edit().putInt(K_RETRY, v).apply()

    var retryDelayMs: Long
        get() = prefs.getLong(K_RETRY_DELAY, 3000L)
        set(v) = prefs.edit().putLong(K_RETRY_DELAY, v).apply()

    // ---- Self-update policy ----

    /** Auto-download new APKs in the background. */
    var updateAutoDownload: Boolean
        get() = prefs.getBoolean(K_UPDATE_AUTO_DL, true)
        set(v) = prefs.edit().putBoolean(K_UPDATE_AUTO_DL, v).apply()

    /** Install window start hour (0-23). Default 01:00. */
    var updateQuietStartHour: Int
        get() = prefs.getInt(K_UPDATE_QUIET_START, 1)
        set(v) = prefs.edit().putInt(K_UPDATE_QUIET_START, v.coerceIn(0, 23)).apply()

    /** Install window end hour (0-23). Default 05:00. */
    var updateQuietEndHour: Int
        get() = prefs.getInt(K_UPDATE_QUIET_END, 5)
        set(v) = prefs.edit().putInt(K_UPDATE_QUIET_END, v.coerceIn(0, 23)).apply()

    /** Prompt even during business hours (opt-in). */
    var updatePromptDuringBusiness: Boolean
        get() = prefs.getBoolean(K_UPDATE_PROMPT_BIZ, false)
        set(v) = prefs.edit().putBoolean(K_UPDATE_PROMPT_BIZ, v).apply()

    /** Whether the built-in print engine is active. */
    var printerEnabled: Boolean
        get() = prefs.getBoolean(K_PRINTER_ENABLED, true)
        set(v) = prefs.edit().putBoolean(K_PRINTER_ENABLED, v).apply()

    /** Printer the wizard tested as working. */
    var wizardPrinterJson: String?
        get() = prefs.getString(K_WIZARD_PRINTER, null)
        set(v) = prefs.edit().putString(K_WIZARD_PRINTER, v).apply()

    val isConfigured: Boolean get() = laravelHost.isNotBlank() && bootstrapKey.isNotBlank()

    /**
     * True during the quiet (install) window, handling midnight wrap.
     * If start == end the window is disabled (never quiet).
     */
    fun isInQuietHours(now: LocalTime = LocalTime.now()): Boolean {
        val hour = now.hour
        val start = updateQuietStartHour
        val end = updateQuietEndHour
        if (start == end) return false
        return if (start < end) hour in start until end else hour >= start || hour < end
    }

    fun wipe() = prefs.edit().clear().apply()

    companion object {
        private const val K_HOST = "laravel_host"
        private const val K_CENTRAL = "central_url"
        // Default Central origin.
        const val DEFAULT_CENTRAL_URL = "https://central.example"
        private const val K_KEY = "bootstrap_key"
        private const val K_POLL = "poll_interval"
        private const val K_TIMEOUT = "timeout"
        private const val K_ENABLED = "poller_enabled"
        private const val K_PORT = "server_port"
        private const val K_SERVER_KEY = "server_api_key"
        private const val K_RETRY = "retry_count"
        private const val K_RETRY_DELAY = "retry_delay"
        // Self-update policy keys.
        private const val K_UPDATE_AUTO_DL = "update_auto_dl"
        private const val K_UPDATE_QUIET_START = "update_quiet_start"
        private const val K_UPDATE_QUIET_END = "update_quiet_end"
        private const val K_UPDATE_PROMPT_BIZ = "update_prompt_biz"
        private const val K_PRINTER_ENABLED = "printer_enabled"
        private const val K_WIZARD_PRINTER = "wizard_printer"
    }
}
