/*
 * Reads the weekly distance leaderboard and copies the current user's kilometres and run count
 * into two Compose states, ignoring any failure.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.Leaderboard

// Sets the current user's weekly distance and run count from the weekly distance leaderboard.
internal suspend fun loadWeek(tok: String, weekKm: MutableState<Double>, weekRuns: MutableState<Int>) {
    runCatching {
        // applyWeek runs both in the callback given to ApiClient and on the returned board, so
        // either result updates the states.
        val lb = ApiClient.leaderboard(tok, "weekly", "distance") { applyWeek(weekKm, weekRuns, it) }
        applyWeek(weekKm, weekRuns, lb)
    }
}

private fun applyWeek(
    weekKm: MutableState<Double>,
    weekRuns: MutableState<Int>,
    lb: Leaderboard,
) {
    // Prefers myRank, else the entry flagged isMe; with neither, the states keep their previous
    // values.
    val me = lb.myRank ?: lb.entries.firstOrNull { it.isMe }
    if (me != null) {
        weekKm.value = me.totalKm
        weekRuns.value = me.activities
    }
}
