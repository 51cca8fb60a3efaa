/*
 * Fetches the AISRI report into Compose state; any failure is swallowed, so the state keeps its
 * last value.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

import com.ellavio.aisri.data.api.AisriReport
import com.ellavio.aisri.data.api.ApiClient

/** AISRI report, also updated through the callback. */
internal suspend fun loadAisri(
    tok: String,
    aisriState: MutableState<AisriReport?>
) {
    runCatching {
        // A report passed to this callback appears at once, and the returned report then replaces
        // it.
        val r = ApiClient.aisri(tok) {
            aisriState.value = it
        }
        aisriState.value = r
    }
}
