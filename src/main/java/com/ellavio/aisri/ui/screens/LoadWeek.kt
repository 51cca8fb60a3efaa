/*
 * Fills week states in one of two ways: the plan list, or this user's weekly distance and run
 * count from the weekly distance leaderboard. Both apply callback data first, then the returned
 * result, and both ignore failures.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.WeekDay
import com.ellavio.aisri.data.api.Leaderboard

internal suspend fun loadWeek(tok: String, week: MutableState<List<WeekDay>>) {
    runCatching {
        val payload = ApiClient.weekPlan(tok) { week.value = it }
        week.value = payload
    }
}

private fun applyWeek(weekKm: MutableState<Double?>, weekRuns: MutableState<Int?>, lb: Leaderboard) {
    // A null myRank leaves both states unchanged.
    lb.myRank?.let { weekKm.value = it.totalKm; weekRuns.value = it.activities }
}

/** Load the current-week distance and run count. Never throws. */
suspend fun loadWeek(tok: String, weekKm: MutableState<Double?>, weekRuns: MutableState<Int?>) {
    runCatching {
        applyWeek(weekKm, weekRuns, ApiClient.leaderboard(tok, "weekly", "distance") { lb -> applyWeek(weekKm, weekRuns, lb) })
    }
}
