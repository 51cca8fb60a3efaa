/*
 * Builds one VolumeComputer over the given summary states and runs it on the activities that
 * ApiClient returns. Any exception from the request or the computation is swallowed by
 * runCatching, so on failure the states keep their previous values.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.api.ActivityItem
import com.ellavio.aisri.data.api.ApiClient
import kotlinx.coroutines.CoroutineScope

/**
 * Load activities and update weekly and monthly summaries.
 */
internal suspend fun loadActivities(
    scope: CoroutineScope,
    tok: String,
    monthMinState: MutableState<Double>,
    lastMonthMinState: MutableState<Double>,
    weeklyKmState: MutableState<List<Float>>,
    weeklyStrengthState: MutableState<List<Boolean>>,
    monthSparkState: MutableState<List<Float>>,
    weekMinState: MutableState<Double>
) {
    val computeVolume = VolumeComputer(
        scope = scope,
        monthMinState = monthMinState,
        lastMonthMinState = lastMonthMinState,
        weeklyKmState = weeklyKmState,
        weeklyStrengthState = weeklyStrengthState,
        monthSparkState = monthSparkState,
        weekMinState = weekMinState,
    )
    runCatching {
        // The same computer also goes to ApiClient as a callback, so the states may be computed
        // more than once per load; each run fully overwrites them.
        val acts: List<ActivityItem> = ApiClient.activitiesList(tok, 120, ActivitiesCallback(computeVolume))
        computeVolume(acts)
    }
}
