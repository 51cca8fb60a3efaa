/*
 * Completed run decoded by Moshi from snake_case keys; only average heart rate may be null.
 */
package com.ellavio.aisri.data.api

import com.squareup.moshi.Json

data class CoachCalRun(
    val id: Long,
    val name: String,
    val type: String,
    @Json(name = "distance_km") val distanceKm: Double,
    @Json(name = "duration_min") val durationMin: Double,
    @Json(name = "avg_hr") val avgHr: Double?,
)
