package com.garmenix.printer.agent.data.identity

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID
import timber.log.Timber

/**
 * Device identity store.
 *
 *   uuid is generated on first read and persisted.
 *   token and approved are the device credentials.
 *
 * Stored in EncryptedSharedPreferences (AES-256-GCM values), with a plain-prefs fallback
 * when the keystore is unavailable.
 */
class IdentityStore(context: Context) {

    private val prefs: SharedPreferences = openEncrypted(context)

    /** Self-generated random UUID. */
    val uuid: String
        get() = prefs.getString(K_UUID, null) ?: createUuid()

    var name: String
        get() = prefs.getString(K_NAME, Build.MODEL) ?: Build.MODEL
        set(value) = prefs.edit().putString(K_NAME, value).apply()

    val platform: String get() = "android-${Build.VERSION.SDK_INT}"

    // ---- Credentials ----
    var token: String?
        get() = prefs.getString(K_TOKEN, null)
        set(value) = prefs.edit().putString(K_TOKEN, value).apply()

    var approved: Boolean
        get() = prefs.getBoolean(K_APPROVED, false)
        set(value) = prefs.edit().putBoolean(K_APPROVED, value).apply()

    val hasToken: Boolean get() = !token.isNullOrEmpty()

    /** First 8 + last 4 chars of the token, for display only. */
    fun tokenHint(): String? = token?.let { "${it.take(8)}${it.takeLast(4)}" }

    /** Adopt an assigned identity; the name is only replaced when a non-empty one is given. */
    fun adoptIdentity(uuid: String, token: String, approved: Boolean, name: String?) {
        prefs.edit().apply {
            putString(K_UUID, uuid)
            putString(K_TOKEN, token)
            putBoolean(K_APPROVED, approved)
            if (!name.isNullOrEmpty()) putString(K_NAME, name)
        }.apply()
    }

    /** Clears all identity data (back to first boot). */
    fun wipe() = prefs.edit().clear().apply()

    // ---- internals ----

    private fun createUuid(): String {
        val u = UUID.randomUUID().toString()
        prefs.edit().putString(K_UUID, u).apply()
        return u
    }

    private fun openEncrypted(context: Context): SharedPreferences {
        // Catch `Throwable`, not `Exception`, so linkage errors from the crypto library also
        // fall back instead of crashing. An unreadable encrypted file is wiped and rebuilt.
        return try {
            buildEncrypted(context)
        } catch (e: Throwable) {
            Timber.w("[Identity] encrypted prefs unreadable (${e.message}) — resetting for clean re-pair")
            runCatching { context.deleteSharedPreferences("garmenix_identity") }
            try {
                buildEncrypted(context)   // 2nd try after wipe
            } catch (e2: Throwable) {
                // Keystore still unavailable after reset → degrade to plain prefs so the app still runs.
                Timber.e("[Identity] keystore unavailable — using plaintext prefs fallback")
                context.getSharedPreferences("garmenix_identity_plain", Context.MODE_PRIVATE)
            }
        }
    }

    private fun buildEncrypted(context: Context): SharedPreferences {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        // SIV for keys, GCM for values.
        return EncryptedSharedPreferences.create(
            context,
            "garmenix_identity",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    companion object {
        private const val K_UUID = "uuid"
        private const val K_NAME = "name"
        private const val K_TOKEN = "api_token"
        private const val K_APPROVED = "approved"
    }
}
