package com.ellavio.aisri.data

import java.time.LocalDate

/** One local day's step / energy / heart-rate aggregate. */
data class HealthDailySummary(
    val date: LocalDate,
    val steps: Long,
    val activeCaloriesKcal: Double,
    val avgHeartRate: Long?,
    val distanceM: Double,
    // Morning-Check signals (nullable). sleepMin = total sleep minutes.
    // rhrTrue = resting HR. hrvRmssd = HRV (RMSSD).
    val sleepMin: Long? = null,
    val rhrTrue: Long? = null,
    val hrvRmssd: Double? = null,
    /** Per-stage sleep minutes. Null if no stages were logged. */
    val sleepStages: SleepStageMinutes? = null,
)
