package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.api.ActivityDetail
import com.ellavio.aisri.data.api.ApiClient

// Failures are ignored; the state keeps its previous value.
internal suspend fun loadActivityDetail(
    token: String,
    activityId: Long,
    detailState: MutableState<ActivityDetail?>,
) {
    // A null result also leaves the previous detail in place rather than clearing it.
    runCatching { ApiClient.activityDetail(token, activityId) }.getOrNull()?.let { detailState.value = it }
}
