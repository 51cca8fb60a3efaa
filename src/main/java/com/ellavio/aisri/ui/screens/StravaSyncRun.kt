/*
 * Asks the backend to import Strava activities for the signed-in session and reports a success
 * flag with a message.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient

import kotlinx.coroutines.CoroutineScope

/**
 * The Strava-sync action — asks the backend to import Strava activities, then reports the outcome.
 */
internal class StravaSyncRun(private val result: MutableState<Pair<Boolean, String>?>, private val busy: MutableState<Boolean>) {
    /**
     * This only clears busy; nothing here sets it.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        val tok = Session.token
        if (tok == null) {
            result.value = false to "Please sign in first."; busy.value = false; return
        }
        // Any exception becomes null, so every request failure gets the "connect Strava" message.
        val n = runCatching { ApiClient.syncStrava(tok) }.getOrNull()
        result.value = if (n != null) true to "Imported $n activities from Strava ✓" else false to "Sync failed — connect Strava in Integrations first."
        busy.value = false
    }
}
