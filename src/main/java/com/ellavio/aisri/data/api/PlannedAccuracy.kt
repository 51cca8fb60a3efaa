package com.ellavio.aisri.data.api

/** How closely a day's activity matched the planned session. */
data class PlannedAccuracy(
    val hasPlan: Boolean,
    val plannedType: String?,
    val plannedLabel: String?,
    val plannedZone: String?,
    val plannedKmLo: Double?,
    val plannedKmHi: Double?,
    val plannedDurationMin: Int?,
    val distancePct: Int?,
    val durationPct: Int?,
    val overallPct: Int?,
    /** true = rest day, but a run was recorded. */
    val ranOnRestDay: Boolean,
)
