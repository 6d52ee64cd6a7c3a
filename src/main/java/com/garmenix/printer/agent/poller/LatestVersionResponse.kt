/*
 * The backend's latest-build reply, with a numeric comparison of dotted versions against the
 * running build.
 */
package com.garmenix.printer.agent.poller

import com.garmenix.printer.agent.BuildConfig
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The backend's answer to "what is the latest agent build", with where to download it. */
@Serializable
data class LatestVersionResponse(
    val ok: Boolean = false,
    val version: String? = null,
    @SerialName("download_url") val downloadUrl: String? = null,
    val sha256: String? = null,
    val mandatory: Boolean = false,
    @SerialName("release_notes") val releaseNotes: String? = null,
) {
    /**
     * True when [version] is a higher version number than this app's
     * ([BuildConfig.VERSION_NAME]), compared part by part: "2.10.1" < "2.10.2" < "2.11".
     */
    fun isNewer(): Boolean {
        val offered = parts(version ?: return false)
        val current = parts(BuildConfig.VERSION_NAME)
        // Missing parts count as 0, so "2.10" equals "2.10.0"; for "2.11" against "2.10.1", index
        // 0 ties at 2 and index 1 gives 11 > 10, so true.
        for (i in 0 until maxOf(offered.size, current.size)) {
            val a = offered.getOrElse(i) { 0 }
            val b = current.getOrElse(i) { 0 }
            if (a != b) return a > b
        }
        // All parts equal, as with "v2.10.1" against "2.10.1-beta", is not newer.
        return false
    }

    // "v2.10.1-beta" → [2, 10, 1]: each dot-separated part counts by its leading digits.
    private fun parts(v: String): List<Int> =
        v.trim().removePrefix("v").split('.').map { p -> p.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }
}
