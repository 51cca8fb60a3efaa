package com.ellavio.aisri.data.api

// ==================== Home screen snapshot models ====================

/** Daily device summary: steps, calories, stress, respiration, SpO2 and exercise minutes. */
data class HomeDaily(
    val hasData: Boolean,
    val date: String? = null,
    val steps: Int? = null,
    val caloriesKcal: Int? = null,
    val stressAvg: Int? = null,
    val respRateAvg: Double? = null,
    val spo2Avg: Double? = null,
    val exerciseMin: Int? = null,
    val source: String? = null
)
