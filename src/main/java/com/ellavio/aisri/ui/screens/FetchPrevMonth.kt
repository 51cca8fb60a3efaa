package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.CalDay
import java.time.LocalDate

/** Fetch and merge a month's days; an empty list on failure. */
internal suspend fun fetchPrevMonth(
    tok: String, py: Int, pm: Int,
    acc: MutableMap<LocalDate, CalDay>, gridDays: MutableState<Map<LocalDate, CalDay>>
): List<CalDay> = try {
    // Any Throwable here becomes an empty list, so failing to load this month never aborts the
    // caller.
    ApiClient.calendarMonth(tok, py, pm, false) { cached ->
        merge(acc, gridDays, py, pm, cached)
    }
} catch (_: Throwable) { emptyList() }
