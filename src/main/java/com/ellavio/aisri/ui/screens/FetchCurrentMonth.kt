/*
 * Loads the month held in the year and month states, putting the callback's days into days and
 * merging them into acc and gridDays.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.CalDay
import java.time.LocalDate

/** Fetch current month calendar. */
internal suspend fun fetchCurrentMonth(
    tok: String, year: MutableState<Int>, month: MutableState<Int>,
    days: MutableState<List<CalDay>>,
    acc: MutableMap<LocalDate, CalDay>, gridDays: MutableState<Map<LocalDate, CalDay>>
): List<CalDay> {
    // There is no try here, so a failing call throws to the caller instead of returning an empty
    // list.
    return ApiClient.calendarMonth(tok, year.value, month.value, true) { cached ->
        days.value = cached
        // Year and month are read when the callback runs, not when the fetch began.
        merge(acc, gridDays, year.value, month.value, cached)
    }
}
