package com.ellavio.aisri.data.api

import com.squareup.moshi.Json

/**
 * One month's calendar; JSON object keys are strings, parsed to Int days.
 */
data class CoachCalendar(
    val name: String,
    val year: Int,
    val month: Int,
    val plans: List<CoachCalPlan>,
    // Completed runs keyed by day of month.
    @Json(name = "completed") val completed: Map<Int, List<CoachCalRun>>,
)
