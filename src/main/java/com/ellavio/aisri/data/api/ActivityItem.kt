/*
 * Holds one list entry for an activity, keyed by a Long id, with polyline defaulting to null.
 */
package com.ellavio.aisri.data.api

data class ActivityItem(
    val id: Long,
    val name: String,
    val type: String,
    val date: String,
    val distanceKm: Double,
    val pace: String?,
    val durationMin: Double,
    val avgHr: Double?,
    val polyline: String? = null,
)
