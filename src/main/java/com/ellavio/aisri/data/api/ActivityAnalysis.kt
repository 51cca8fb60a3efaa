package com.ellavio.aisri.data.api

/**
 * The post-activity analysis of a single activity.
 */
data class ActivityAnalysis(
    val name: String,
    val date: String,
    val distanceKm: Double,
    val durationMin: Double,
    val trimp: Double?,
    val workout: WorkoutExec?,
    val fatigueState: String?,
    val fatigueNote: String?,
    val ctl: Double?,
    val atl: Double?,
    val tsb: Double?,
    val adaptation: List<AdaptItem>,
    val tomorrowAction: String?,
    val tomorrowReason: String?,
    // Accuracy of the activity against the planned workout.
    val accuracyOverall: Int? = null,
    val accuracyPace: Int? = null,
    val accuracyDistance: Int? = null,
    val plannedZoneLabel: String? = null,
)
