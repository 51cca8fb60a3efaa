/*
 * Holds one activity's start date, sport, distance, moving time and optional average heart rate.
 */
package com.ellavio.aisri.data.api

data class CalendarActivity(
    val startDate: String,
    val sportType: String,
    val distanceM: Double,
    val movingTimeS: Double,
    val averageHr: Double?
)
