package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient

// Runs a COROS sync, shows its message and bumps `refresh` so the screen re-checks.
internal suspend fun syncCorosAction(
    note: MutableState<String?>,
    busy: MutableState<Boolean>,
    refresh: MutableState<Int>,
) {
    // A missing token and a null reply both fall back to the failure message.
    val msg = Session.token?.let { ApiClient.syncCoros(it) }
    note.value = msg ?: "COROS sync failed — check connection and retry."
    busy.value = false
    refresh.value += 1
}
