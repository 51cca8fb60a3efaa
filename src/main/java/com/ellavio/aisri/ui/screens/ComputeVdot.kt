/*
 * Asks the API for a VDOT value and pace table from a distance and a time in seconds, writing the
 * result or an error message into Compose state.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.PaceTableGroup

internal suspend fun computeVdot(
    distanceM: Int,
    s: Int,
    vdot: MutableState<Double?>,
    paceTable: MutableState<List<PaceTableGroup>?>,
    saved: MutableState<Boolean>,
    distLabel: MutableState<String>,
    error: MutableState<String?>,
    submitting: MutableState<Boolean>,
) {
    val token = Session.token
    // No token, or a call that throws, leaves pair null and takes the error branch.
    val pair = token?.let { runCatching { ApiClient.vdotCalc(it, distanceM, s) }.getOrNull() }
    if (pair != null) {
        vdot.value = pair.first
        paceTable.value = pair.second
        saved.value = false
    } else {
        error.value = "Couldn't compute — check the time is realistic for ${distLabel.value}."
    }
    submitting.value = false
}
