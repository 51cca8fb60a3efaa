package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.api.ApiClient

internal suspend fun loadRecovery(tok: String, recovery: MutableState<Pair<Int, String>>) {
    runCatching {
        val payload = ApiClient.recovery(tok) { recovery.value = it }
        // Assigned after the call returns, so it replaces any callback value.
        recovery.value = payload
    }
}
