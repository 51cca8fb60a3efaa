/*
 * Disconnects Strava for the session token, reports the outcome in note, clears busy and bumps
 * refresh.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient

internal suspend fun disconnectStravaAction(
    note: MutableState<String?>,
    busy: MutableState<Boolean>,
    refresh: MutableState<Int>
) {
    // With no token, ok is false and no request is made.
    val ok = Session.token?.let { ApiClient.disconnectStrava(it) } ?: false
    note.value = if (ok) "Strava disconnected." else "Couldn't disconnect."
    busy.value = false
    refresh.value++
}
