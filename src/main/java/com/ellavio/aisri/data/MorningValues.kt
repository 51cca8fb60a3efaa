package com.ellavio.aisri.data

/** Morning values derived by MorningCheck. Nullable fields per query. */
data class MorningValues(
    val sleepMin: Long? = null,
    val rhrTrue: Long? = null,
    val hrvRmssd: Double? = null,
    val sleepStages: SleepStageMinutes? = null,
)
