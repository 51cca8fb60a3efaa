package com.ellavio.aisri.data.api

/**
 * One day's reading: the score and band together with the
 * readiness values recorded for that date.
 */
data class ReadingPoint(
    val date: String,
    val score: Int?,
    val band: String?,
    val hrv: Double?,
    val rhr: Int?,
    val sleepHours: Double?,
    val sleepQuality: Double?,
    val feel: String?,
)
