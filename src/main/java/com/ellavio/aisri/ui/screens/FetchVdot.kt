package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.api.ApiClient

/**
 * Fetch the current VDOT and store it in vdotState.
 */
internal suspend fun fetchVdot(
    tok: String,
    vdotState: MutableState<Double?>
) {
    // Failures are swallowed; vdotState keeps its previous value or whatever the callback set.
    runCatching {
        val v: Double? = ApiClient.vdot(tok, VdotUpdater(vdotState))
        vdotState.value = v
    }
}
