package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.CalendarActivity
import com.ellavio.aisri.data.api.LoadPoint
import com.ellavio.aisri.data.api.RiskPoint
import com.ellavio.aisri.data.engine.TrainingLoad

/**
 * Load the training load and risk series from recent activities.
 * Recomputes when the activities callback delivers; never throws.
 */
suspend fun loadTrainingLoad(
    tok: String,
    load: MutableState<List<LoadPoint>>,
    risk: MutableState<List<RiskPoint>>,
) {
    runCatching {
        // If the profile request fails, no activities are fetched.
        val profile = ApiClient.profile(tok)
        fun compute(acts: List<CalendarActivity>) {
            val series = TrainingLoad.compute(acts, 90, profile.age)
            // An empty series keeps the earlier load and risk instead of clearing them.
            if (series.isNotEmpty()) { load.value = series; risk.value = TrainingLoad.risk(series) }
        }
        // Recomputes on each callback delivery and again on the returned list.
        compute(ApiClient.activities(tok, 4) { compute(it) })
    }
}
