/*
 * Runs a Strava sync for the session token and shows the returned message or a fallback, then
 * clears busy and bumps refresh.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient

internal suspend fun syncStravaAction(
    note: MutableState<String?>,
    busy: MutableState<Boolean>,
    refresh: MutableState<Int>
) {
    val msg = Session.token?.let { ApiClient.syncStravaDetailed(it) }
    // The fallback covers both a missing token and a null result from the sync call.
    note.value = msg ?: "Strava sync failed — check connection and retry."
    busy.value = false
    refresh.value++
}
