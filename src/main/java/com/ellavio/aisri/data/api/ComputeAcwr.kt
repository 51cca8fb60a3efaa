/*
 * Divides the last 7 days' distance by the average weekly distance over the last 28 days; it
 * returns null when there are no activities.
 */
package com.ellavio.aisri.data.api

import java.time.LocalDate

internal suspend fun computeAcwr(token: String): Double? {
    val activities = runCatching { ApiClient.activitiesList(token, 60) }.getOrElse { emptyList() }
    if (activities.isEmpty()) return null
    val today = LocalDate.now()
    fun kmWithin(days: Long): Double = activities.filter {
        // Only the first ten characters of the date are parsed, and entries that fail to parse are
        // dropped; a 7-day window covers today plus six earlier days.
        runCatching { LocalDate.parse(it.date.take(10)) }.getOrNull()
            ?.let { d -> !d.isBefore(today.minusDays(days - 1)) } == true
    }.sumOf { it.distanceKm }
    val acute  = kmWithin(7)
    val chronicWeekly = kmWithin(28) / 4.0
    // For example, 20 km acute and 60 km over 28 days give 15 km per week, so the ratio is about
    // 1.33.
    if (chronicWeekly <= 0.0) return null
    return acute / chronicWeekly
}
