package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient

internal suspend fun submitActivityFeedbackAndRefresh(
    activityId: Long,
    rpe: MutableState<Int?>,
    legs: MutableState<Int?>,
    sore: MutableState<Int?>,
    breath: MutableState<Int?>,
    existing: MutableState<ApiClient.ActivityFeedback?>,
    saving: MutableState<Boolean>,
    editing: MutableState<Boolean>
) {
    // With no token, nothing is sent or fetched and only the fallback below applies.
    Session.token?.let { tok -> ApiClient.submitActivityFeedback(tok, activityId, rpe.value, legs.value, sore.value, breath.value) }
    // Reload the stored feedback; a failed fetch falls back to the locally entered values below
    var reloaded = false
    Session.token?.let { tok ->
        runCatching { ApiClient.getActivityFeedback(tok, activityId) }.getOrNull()?.let { res ->
            if (res.exists) { existing.value = res; reloaded = true }
        }
    }
    // Applies when the reload yields nothing, and keeps the entered values visible.
    if (!reloaded) existing.value = ApiClient.ActivityFeedback(true, rpe.value, legs.value, sore.value, breath.value, null, null)
    saving.value = false
    editing.value = false
}
