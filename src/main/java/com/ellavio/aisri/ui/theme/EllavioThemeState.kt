package com.ellavio.aisri.ui.theme

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Runtime theme switch. A plain mutableStateOf, so composables that read it
 * recompose when it changes — no CompositionLocal plumbing.
 */
object EllavioThemeState {
    private const val PREF_NAME = "ellavio_prefs"
    private const val KEY_DARK = "dark_mode"

    /** Observable flag. The app defaults to "Glass Light"; init() loads the saved mode. */
    var dark by mutableStateOf(false)

    /** The active palette, read by the `ellavio*` color getters. */
    val scheme: EllavioScheme get() = if (dark) DarkScheme else LightScheme

    private var ctx: Context? = null

    /** Call once at app start (BEFORE setContent) to apply the saved mode. */
    fun init(context: Context) {
        // Keeps the application context, so this singleton holds no Activity alive.
        ctx = context.applicationContext

        // 'Glass Light' is the default: force light exactly once on upgrade —
        // then leave the user's choice alone — via a one-time migration flag so
        // the override doesn't reset the persisted value every launch.
        val prefs = ctx!!.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        if (!prefs.getBoolean("glass_light_migrated", false)) {
            // Both keys go in one edit, and getBoolean sees applied values at once, although
            // apply() writes to disk later.
            prefs.edit().putBoolean(KEY_DARK, false).putBoolean("glass_light_migrated", true).apply()
        }

        // Read after the migration write, so the first launch after it shows light.
        dark = prefs.getBoolean(KEY_DARK, false)
    }

    /** Flip between dark and light and persist. */
    fun flip() {
        // Before init() ctx is null, so the flip only changes the in-memory flag and is lost on
        // restart.
        dark = !dark
        ctx?.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            ?.edit()
            ?.putBoolean(KEY_DARK, dark)
            ?.apply()
    }
}
