package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.WeekDay

internal suspend fun loadWeek(tok: String, week: MutableState<List<WeekDay>>) {
    // Errors are dropped here, so week keeps the value it last held.
    runCatching {
        val payload = ApiClient.weekPlan(tok) { week.value = it }
        week.value = payload
    }
}
