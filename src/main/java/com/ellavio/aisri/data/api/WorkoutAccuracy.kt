package com.ellavio.aisri.data.api

/** Planned workout compared with the actual one. */
data class WorkoutAccuracy(
    val hasPlan: Boolean,
    val isStructured: Boolean,
    val plannedLabel: String?,
    val plannedZone: String?,
    val overallPct: Int?,
    val distancePct: Int?,
    val pacePct: Int?,
    val distanceRows: List<WaRow>,
    val paceRows: List<WaRow>,
)
