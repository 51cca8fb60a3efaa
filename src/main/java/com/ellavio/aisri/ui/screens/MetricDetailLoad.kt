package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.CalendarActivity
import com.ellavio.aisri.data.api.LoadPoint
import com.ellavio.aisri.data.engine.TrainingLoad

/** Loads the profile and activities, then derives the daily ATL/CTL series. */
internal suspend fun loadMetricDetail(
    tok: String,
    load: MutableState<List<LoadPoint>>,
    loading: MutableState<Boolean>,
) {
    runCatching {
        val p = ApiClient.profile(tok)
        val recompute: (List<CalendarActivity>) -> Unit = { acts ->
            load.value = TrainingLoad.compute(acts, days = 365, ageYears = p.age)
        }
        // Cached activities paint the series first and drop the loading flag.
        val acts = ApiClient.activities(tok, months = 13, onCached = {
            recompute(it)
            loading.value = false
        })
        // The fetched list overwrites whatever the cached callback painted.
        recompute(acts)
    }
    // Runs even when a call throws, because runCatching swallows the failure, so the spinner
    // always stops.
    loading.value = false
}
