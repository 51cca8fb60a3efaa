package com.ellavio.aisri.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure update decisions: no network, no Android framework.
 */
object AppUpdateLogic {

    const val LATEST_PATH = "/app/latest?platform=android"
    const val CHECK_INTERVAL_MS = 6L * 3_600_000L     // re-check GET /app/latest every 6h
    const val SNOOZE_MS = 3L * 24 * 3_600_000L         // a dismissed release re-surfaces after 3d

    fun parse(raw: String?): AppRelease? {
        if (raw.isNullOrBlank()) return null
        return try {
            val j = JSONObject(raw)
            // Metadata for another platform is rejected even though the request path asks for
            // android.
            if (j.optString("platform") != "android") return null
            val code = j.optInt("version_code", -1)
            val name = j.optString("version_name", "").trim()
            val url = j.optString("download_url", "").trim()
            // A release must have a positive code, a non-blank name and a usable https link,
            // otherwise the whole release is dropped.
            if (code <= 0 || name.isEmpty() || !isSafeDownloadUrl(url)) return null
            val notes = j.optJSONObject("notes")
            AppRelease(
                versionName = name,
                versionCode = code,
                minSupportedCode = j.optInt("min_supported_code", 0).coerceAtLeast(0),
                downloadUrl = url,
                notesEn = strings(notes?.optJSONArray("en")),
                notesTa = strings(notes?.optJSONArray("ta")),
            )
        } catch (_: Exception) {
            null                               // unparsable metadata is ignored
        }
    }

    private fun strings(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        return (0 until arr.length())
            .map { arr.optString(it, "").trim() }
            .filter { it.isNotEmpty() && it != "null" }
    }

    /** Download link must be a single https token with something after the scheme. */
    fun isSafeDownloadUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        if (url.any { it.isWhitespace() }) return false
        return url.startsWith("https://") && url.length > 8
    }

    fun isUpdateAvailable(r: AppRelease?, currentCode: Int): Boolean =
        r != null && r.versionCode > currentCode

    /** Installed below the release's minimum supported code. */
    fun isForced(r: AppRelease?, currentCode: Int): Boolean =
        isUpdateAvailable(r, currentCode) && currentCode < r!!.minSupportedCode

    /**
     * Passive banner visibility:
     * - forced → always visible;
     * - otherwise visible unless this exact release was dismissed less than [SNOOZE_MS] ago.
     */
    fun bannerVisible(
        r: AppRelease?, currentCode: Int,
        dismissedCode: Int, dismissedAtMs: Long, nowMs: Long,
    ): Boolean {
        if (!isUpdateAvailable(r, currentCode)) return false
        if (isForced(r, currentCode)) return true
        if (dismissedCode != r!!.versionCode) return true
        if (nowMs < dismissedAtMs) return true          // clock skew → fail toward showing
        // Dismissed at 0 and checked at 259_200_000 (exactly 3 days) gives true, so the banner is
        // visible again.
        return nowMs - dismissedAtMs >= SNOOZE_MS
    }

    /** Fetch only when no cache exists, the stored clock is nonsense, or the interval elapsed. */
    fun shouldCheck(lastCheckMs: Long, nowMs: Long, haveCached: Boolean): Boolean {
        // Without a cached release, every refresh fetches regardless of the interval.
        if (!haveCached || lastCheckMs <= 0L || nowMs < lastCheckMs) return true
        return nowMs - lastCheckMs >= CHECK_INTERVAL_MS
    }
}
