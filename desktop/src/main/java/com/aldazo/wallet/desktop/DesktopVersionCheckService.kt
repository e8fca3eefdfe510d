package com.aldazo.wallet.desktop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * hasUpdate is true only when latestVersion is newer than currentVersion.
 */
data class DesktopVersionUpdateInfo(
    val currentVersion: String,
    val latestVersion: String,
    val downloadUrl: String,
    val hasUpdate: Boolean,
)

/**
 * Asks the report host which desktop version is the latest and compares it with this build's.
 */
object DesktopVersionCheckService {
    /**
     * Must stay in dotted numeric form, because it is compared part by part with the server's
     * version.
     */
    const val CURRENT_VERSION = "1.0.0"
    private const val ENDPOINT = "https://reporting.example/devinfo/api/version"

    suspend fun checkForUpdate(): DesktopVersionUpdateInfo = withContext(Dispatchers.IO) {
        // Throws on a network failure or a missing "version". A missing "url" becomes "", which
        // hides the download button.
        val body = JSONObject(DesktopHttp.request(ENDPOINT))
        val latest = body.getString("version").trim()
        DesktopVersionUpdateInfo(
            currentVersion = CURRENT_VERSION,
            latestVersion = latest,
            downloadUrl = body.optString("url"),
            hasUpdate = compareVersions(latest, CURRENT_VERSION) > 0,
        )
    }

    /**
     * Compares dotted versions part by part as numbers, so "1.10.0" is newer than "1.9.2"; a
     * missing or non-numeric part counts as zero.
     */
    private fun compareVersions(first: String, second: String): Int {
        // The "v" prefix is optional. "v2.0" beats "1.9.9", "1.0" equals "1.0.0", and "1.0.0-beta"
        // counts as 1.0.0 because "0-beta" reads as zero.
        val a = first.removePrefix("v").split(".").map { it.toIntOrNull() ?: 0 }
        val b = second.removePrefix("v").split(".").map { it.toIntOrNull() ?: 0 }
        for (index in 0 until maxOf(a.size, b.size)) {
            val compared = compareValues(a.getOrElse(index) { 0 }, b.getOrElse(index) { 0 })
            if (compared != 0) return compared
        }
        return 0
    }
}
