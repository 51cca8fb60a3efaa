/*
 * Fetches the activity summary into Compose state, letting any cached copy paint first;
 * runCatching swallows failures, so the loading flag is cleared afterwards whether or not the
 * fetch succeeds.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.api.ActivitySummary
import com.ellavio.aisri.data.api.ApiClient

internal suspend fun loadMetricSummary(
    tok: String,
    summary: MutableState<ActivitySummary?>,
    loading: MutableState<Boolean>,
) {
    runCatching {
        summary.value = ApiClient.activitySummary(tok, onCached = {
            summary.value = it
            loading.value = false   // first-open cache paints, then loading drops
        })
    }
    loading.value = false
}
