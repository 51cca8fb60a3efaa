package com.ellavio.aisri.data

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.ellavio.aisri.data.api.ApiCache
import com.ellavio.aisri.data.api.ApiClient

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.Mutex

/**
 * Update state the Compose UI reads. Android-touching (SharedPreferences,
 * ApiCache). The pure decisions live in [AppUpdateLogic].
 */
object AppUpdate {
    private const val PREF = "ellavio_app_update"
    private const val K_LAST_CHECK = "last_check_ms"
    private const val K_DISMISSED_CODE = "dismissed_code"
    private const val K_DISMISSED_AT = "dismissed_at_ms"

    /** Installed build's version code and name. */
    val currentCode: Int         get() = 19
    val currentName: String      get() = "1.0.17"

    var release: AppRelease?     by mutableStateOf(null); private set
    private var dismissedCode    by mutableIntStateOf(0)
    private var dismissedAtMs    by mutableLongStateOf(0L)

    /** UI language ISO2 for the release notes, derived from the session's preferred language. */
    var language: String         by mutableStateOf("en"); private set

    private var prefs: SharedPreferences? = null
    private val checking = Mutex()               // coalesces duplicate refresh() calls

    /** Seeds state from prefs and the cached release (no network).
     *  Wrapped in runCatching: failures here are ignored. */
    fun init(ctx: android.content.Context) {
        runCatching {
            val p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            prefs = p
            dismissedCode = p.getInt(K_DISMISSED_CODE, 0)
            dismissedAtMs = p.getLong(K_DISMISSED_AT, 0L)
            release = AppUpdateLogic.parse(ApiCache.get(AppUpdateLogic.LATEST_PATH))
            language = langOf(Session.preferredLanguage)
        }
    }

    val available: Boolean get() = AppUpdateLogic.isUpdateAvailable(release, currentCode)
    val forced: Boolean    get() = AppUpdateLogic.isForced(release, currentCode)

    fun bannerVisible(nowMs: Long = System.currentTimeMillis()): Boolean =
        AppUpdateLogic.bannerVisible(release, currentCode, dismissedCode, dismissedAtMs, nowMs)

    /**
     * Any value but "ta", including null, falls back to "en".
     */
    private fun langOf(v: String?): String = if (v == "ta") "ta" else "en"

    /** "Later": hides the passive surfaces for SNOOZE_MS. No-op when forced. */
    fun dismissBanner() {
        val r = release ?: return
        // A forced release cannot be snoozed. bannerVisible shows it whatever the stored
        // dismissal.
        if (forced) return
        val now = System.currentTimeMillis()
        dismissedCode = r.versionCode
        dismissedAtMs = now
        prefs?.edit()
            ?.putInt(K_DISMISSED_CODE, r.versionCode)
            ?.putLong(K_DISMISSED_AT, now)
            ?.apply()
    }

    /**
     * Background refresh: fetches the release metadata and preferred language when due.
     * Null fetch → keep the last known/cached release. Only cancellation propagates.
     */
    suspend fun refresh() {
        // tryLock never waits. A refresh that overlaps a running one returns at once, so
        // overlapping calls make only one fetch.
        if (!checking.tryLock()) return
        try {
            language = langOf(Session.preferredLanguage)
            val now = System.currentTimeMillis()
            // If init failed or never ran, prefs is null and last is 0, so shouldCheck always
            // reports due.
            val last = prefs?.getLong(K_LAST_CHECK, 0L) ?: 0L
            val due = AppUpdateLogic.shouldCheck(last, now, /*haveCached*/ release != null)
            if (due) {
                // The stamp goes in before the fetch, so a failed or null fetch still counts as a
                // check. With a cached release, the next try waits CHECK_INTERVAL_MS.
                prefs?.edit()?.putLong(K_LAST_CHECK, now)?.apply()   // stamp before fetching
                ApiClient.latestAppRelease()?.let { release = it }
            }
            // Re-sync the language only when a check was due, or when none is stored yet.
            val token = Session.token
            // The language call needs a token, so it is skipped while signed out.
            if (token != null && (due || Session.preferredLanguage == null)) {
                ApiClient.preferredLanguage(token)?.let {
                    Session.preferredLanguage = it
                    language = langOf(it)
                }
            }
        } catch (ce: CancellationException) {
            // Cancellation is rethrown so the catch below never swallows coroutine cancellation.
            throw ce
        } catch (_: Exception) {
            // never disturb the app over the updater
        } finally {
            // This unlock is only reached after tryLock succeeded, because the early return sits
            // outside the try.
            checking.unlock()
        }
    }
}
