/*
 * Loads a readiness value and label into either one paired state or two separate states. Each
 * overload writes callback data first and the returned pair last, and leaves the states as they
 * were on failure.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.api.ApiClient

internal suspend fun loadRecovery(tok: String, recovery: MutableState<Pair<Int?, String?>>) {
    runCatching {
        val payload = ApiClient.recovery(tok) { recovery.value = it }
        // The returned pair always overwrites whatever the callback wrote.
        recovery.value = payload
    }
}

internal suspend fun loadRecovery(tok: String, readiness: MutableState<Int?>, readyLabel: MutableState<String?>) {
    runCatching {
        // the callback fills both states early; the returned pair then overwrites them
        val (r, lbl) = ApiClient.recovery(tok) { (cachedReadiness, cachedLabel) ->
            readiness.value = cachedReadiness; readyLabel.value = cachedLabel
        }
        readiness.value = r; readyLabel.value = lbl
    }
}
