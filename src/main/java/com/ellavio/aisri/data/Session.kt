package com.ellavio.aisri.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.ellavio.aisri.data.api.ApiCache
import com.ellavio.aisri.data.api.AuthEvents
import com.ellavio.aisri.data.api.GoalProgress

/** Minimal session store: keeps the auth token + cached profile data locally. */
object Session {
    private const val PREF = "ellavio_session_secure"
    private const val PREF_LEGACY = "ellavio_session"
    private const val KEY = "token"
    private const val KEY_MODE = "mode"
    /**
     * Null until init() runs; before that, every getter returns its default and every setter
     * silently does nothing.
     */
    private var prefs: SharedPreferences? = null
    /**
     * In-memory copy of the stored token, changed only by init(), save() and clear().
     */
    var token: String? = null
        private set
    private var currentMode: String = "athlete"
    val mode: String get() = currentMode
    private const val KEY_WEEK_MON = "week_starts_monday"
    private var currentWeekStartsMonday: Boolean = true
    var weekStartsMonday: Boolean
        get() = currentWeekStartsMonday
        set(v) {
            currentWeekStartsMonday = v
            prefs?.edit()?.putBoolean(KEY_WEEK_MON, v)?.apply()
        }

    /** Epoch-millis of the last Strava sync (0 = never). */
    var lastStravaSyncMs: Long
        get() = prefs?.getLong("last_strava_sync_ms", 0L) ?: 0L
        set(v) { prefs?.edit()?.putLong("last_strava_sync_ms", v)?.apply() }
    /** Persists the selected mode for the next cold start. */
    fun setMode(m: String) { currentMode = m; prefs?.edit()?.putString(KEY_MODE, m)?.apply() }

    // ── In-memory handoff values (not persisted) ─────────────────────────

    /** Latest goal status. */
    var lastGoal: GoalProgress? = null

    /** Provider name of a connection that was just completed, if any. */
    var justConnectedProvider: String? = null

    fun init(ctx: Context) {
        prefs = try {
            val masterKey = MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            EncryptedSharedPreferences.create(
                ctx, PREF, masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (e: Exception) {
            // Fall back to plain SharedPreferences so the app still starts.
            Log.e("Session", "EncryptedSharedPreferences unavailable, falling back to plain prefs", e)
            // Uses the same file name as the encrypted store, so later reads and writes go to this
            // plain file instead.
            ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        }
        // One-shot migration from the legacy plain prefs, so the user stays
        // logged in and isn't forced to retype the password.
        migrateLegacyPlainPrefsOnce(ctx)

        // Must run after the migration: apply() updates the in-memory prefs at once, so the
        // migrated token is already visible here.
        token = prefs?.getString(KEY, null)
        currentMode = prefs?.getString(KEY_MODE, "athlete") ?: "athlete"
        currentWeekStartsMonday = prefs?.getBoolean(KEY_WEEK_MON, true) ?: true
    }

    /** Copies token + minor prefs from the legacy plain store to the current
     *  one when the legacy store still holds a token. Legacy is wiped in the
     *  same pass so the token never sits in plaintext again. */
    private fun migrateLegacyPlainPrefsOnce(ctx: Context) {
        val legacy = ctx.getSharedPreferences(PREF_LEGACY, Context.MODE_PRIVATE)
        // Runs only when the legacy store holds a token; because the legacy store is then cleared,
        // later launches return here.
        val oldToken = legacy.getString(KEY, null) ?: return  // nothing to migrate
        prefs?.edit()
            ?.putString(KEY, oldToken)
            ?.putString(KEY_MODE, legacy.getString(KEY_MODE, "athlete"))
            ?.putBoolean(KEY_WEEK_MON, legacy.getBoolean(KEY_WEEK_MON, true))
            ?.putString("cached_avatar", legacy.getString("cached_avatar", null))
            ?.putLong("last_strava_sync_ms", legacy.getLong("last_strava_sync_ms", 0L))
            ?.apply()
        // Wipe the plaintext store so the token isn't left readable on disk.
        legacy.edit().clear().apply()
    }

    fun save(t: String) {
        token = t
        prefs?.edit()?.putString(KEY, t)?.apply()
        // AuthEvents is reset only after the new token is in memory and queued for disk.
        AuthEvents.reset()
    }
    var cachedAvatar: String?
        get() = prefs?.getString("cached_avatar", null)
        set(v) { prefs?.edit()?.putString("cached_avatar", v)?.apply() }
    var pendingSignupEmail: String?
        get() = prefs?.getString("pending_signup_email", null)
        set(v) { prefs?.edit()?.putString("pending_signup_email", v)?.apply() }
    var pendingIntakeJson: String?
        get() = prefs?.getString("pending_intake", null)
        set(v) { prefs?.edit()?.putString("pending_intake", v)?.apply() }
    /** The last AISRI assessment answers (JSON), kept on the device by SecureStore. */
    var assessmentJson: String?
        get() = prefs?.getString("aisri_assessment", null)
        set(v) { prefs?.edit()?.putString("aisri_assessment", v)?.apply() }
    var pendingIntakeBound: Boolean
        get() = prefs?.getBoolean("pending_intake_bound", false) ?: false
        set(v) { prefs?.edit()?.putBoolean("pending_intake_bound", v)?.apply() }
    var notifPermissionAsked: Boolean
        get() = prefs?.getBoolean("notif_perm_asked", false) ?: false
        set(v) { prefs?.edit()?.putBoolean("notif_perm_asked", v)?.apply() }
    /** Preferred language code, cached locally. */
    var preferredLanguage: String?
        get() = prefs?.getString("preferred_language", null)
        set(v) { prefs?.edit()?.putString("preferred_language", v)?.apply() }
    fun clear() {
        token = null
        // Reset the "intake already bound" guard so the next sign-in can
        // bind the pending intake again.
        prefs?.edit()?.putBoolean("pending_intake_bound", false)?.apply()
        // Only the token, avatar and language are removed; mode, week start and pending signup
        // data survive sign-out.
        prefs?.edit()?.remove(KEY)?.remove("cached_avatar")?.remove("preferred_language")?.apply()
        ApiCache.clear()
    }
    /**
     * A blank token counts as logged out, the same as a null one.
     */
    val isLoggedIn: Boolean get() = !token.isNullOrBlank()
    @JvmName("isLoggedInNow")
    fun isLoggedIn(): Boolean = isLoggedIn
}
