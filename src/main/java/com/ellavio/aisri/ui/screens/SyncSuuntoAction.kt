/*
 * Syncs Suunto workouts for the session token and reports how many came back, then clears busy and
 * bumps refresh.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient

internal suspend fun syncSuuntoAction(
    note: MutableState<String?>,
    busy: MutableState<Boolean>,
    refresh: MutableState<Int>
) {
    // Without a token no request is made, and the note reports 0 workouts rather than an error.
    val n = Session.token?.let { ApiClient.syncSuunto(it) } ?: 0
    note.value = "Synced $n workouts from Suunto."
    busy.value = false
    refresh.value++
}
