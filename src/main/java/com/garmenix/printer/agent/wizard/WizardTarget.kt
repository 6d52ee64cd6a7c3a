/*
 * Holds the printer picked in the wizard and converts it to and from the JSON kept in ConfigStore.
 * toJson and fromJson share one Json instance, so text written by toJson reads back through
 * fromJson.
 */
package com.garmenix.printer.agent.wizard

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The printer the merchant picked in the wizard: its connection kind, a display name and the
 * address that kind needs (Bluetooth [mac], LAN [ip]/[port], USB [vid]/[pid]).
 */
@Serializable
data class WizardTarget(
    val kind: WizardKind,
    val name: String,
    val mac: String? = null,
    val ip: String? = null,
    val port: Int? = null,
    val vid: String? = null,
    val pid: String? = null,
) {
    /** The form kept in ConfigStore.wizardPrinterJson. */
    fun toJson(): String = JSON.encodeToString(serializer(), this)

    companion object {
        // Keys the class does not know are skipped on reading, so saved text with extra fields
        // still loads.
        private val JSON = Json { ignoreUnknownKeys = true }

        /** Null when nothing was saved or the saved text no longer reads as a target. */
        fun fromJson(json: String?): WizardTarget? =
            json?.let { runCatching { JSON.decodeFromString(serializer(), it) }.getOrNull() }
    }
}
