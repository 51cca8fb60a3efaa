/*
 * Holds a date string with a distance in km, an integer count and timeMin, which defaults to 0.0
 * when it is not supplied.
 */
package com.ellavio.aisri.data.api

data class SummaryDay(
    val date: String,
    val km: Double,
    val count: Int,
    val timeMin: Double = 0.0
)
