/*
 * Fetches up to 30 activities, stores their dates in doneDates and sets todayDone to today's
 * longest run; runCatching swallows any failure, so a failed fetch leaves both states unchanged.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.api.ActivityItem
import com.ellavio.aisri.data.api.ApiClient
import java.time.LocalDate

internal suspend fun loadActivities(tok: String, doneDates: MutableState<Set<String>>, todayDone: MutableState<ActivityItem?>) {
    runCatching {
        val list = ApiClient.activitiesList(tok, limit = 30)
        doneDates.value = list.map { it.date }.toSet()
        val today = LocalDate.now()
        // Compares only the first 10 characters, so a date-time value still matches today's
        // yyyy-MM-dd string; runs with zero distance are skipped, and with no match todayDone
        // becomes null.
        val todays = list.filter { it.date.take(10) == today.toString() && it.distanceKm > 0 }
        todayDone.value = todays.maxByOrNull { it.distanceKm }
    }
}
