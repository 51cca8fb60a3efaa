package com.ellavio.aisri.data

/** One workout. For running: distance, average and max HR, and the GPS route polyline. */
data class HealthWorkout(
    val startEpochMs: Long,
    val endEpochMs: Long,
    val exerciseType: Int,
    val title: String,
    val distanceM: Double = 0.0,
    val avgHr: Long? = null,
    val maxHr: Long? = null,
    val route: List<Pair<Double, Double>> = emptyList(),
    val recordId: String? = null,
    val routeConsentNeeded: Boolean = false,
)
