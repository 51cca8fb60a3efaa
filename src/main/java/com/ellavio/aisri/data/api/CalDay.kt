package com.ellavio.aisri.data.api

/**
 * Every field after activityKm has a default, so a day can be built without plan detail or sport
 * type.
 */
data class CalDay(
    val day: Int,
    val plannedType: String?,
    val plannedLabel: String?,
    val completed: Boolean,
    val activityId: Long?,
    val activityName: String?,
    val activityKm: Double?,
    // Planned daily distance in km.
    val plannedKm: Double? = null,
    // Raw activity sport type.
    val activityType: String? = null,
    // The day's prescription lines, letter indicator and estimated km.
    // `timeTrial` flags a time trial day.
    val plannedLines: List<String> = emptyList(),
    val plannedLetter: String? = null,
    val plannedEstKm: Double? = null,
    val timeTrial: Boolean = false,
)
