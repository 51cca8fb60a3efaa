/*
 * Sends a time trial, with a null time sent as 0, and sets saved only when the call returns
 * non-null without throwing; submitting is always cleared.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient

internal suspend fun submitTimeTrial(
    distanceM: Int,
    secs: Int?,
    saved: MutableState<Boolean>,
    submitting: MutableState<Boolean>,
) {
    val token = Session.token
    if (token == null) {
        saved.value = false
        submitting.value = false
        return
    }
    val ok = runCatching { ApiClient.timeTrial(token, distanceM, secs ?: 0) }.getOrNull() != null
    saved.value = ok
    submitting.value = false
}
