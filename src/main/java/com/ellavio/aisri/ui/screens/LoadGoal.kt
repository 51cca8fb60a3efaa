package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.GoalProgress

internal suspend fun loadGoal(tok: String, goal: MutableState<GoalProgress?>) {
    // lastGoal is refreshed only after a successful fetch, so failures fall back to it.
    runCatching { goal.value = ApiClient.goalProgress(tok); Session.lastGoal = goal.value }
        // on failure show the last goal kept in the session
        .onFailure { goal.value = Session.lastGoal }
}
