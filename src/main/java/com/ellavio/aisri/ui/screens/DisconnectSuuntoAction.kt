package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient

// Disconnects Suunto, reports the outcome and bumps `refresh` so the screen re-checks.
internal suspend fun disconnectSuuntoAction(
    note: MutableState<String?>,
    busy: MutableState<Boolean>,
    refresh: MutableState<Int>,
) {
    // With no session token no call is made, and the result counts as a failure.
    val ok = Session.token?.let { ApiClient.disconnectSuunto(it) } ?: false
    note.value = if (ok) "Suunto disconnected." else "Couldn't disconnect."
    busy.value = false
    refresh.value += 1
}
