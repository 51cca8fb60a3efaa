/*
 * Holds one activity's full record: name, date, distance and duration are always present, while
 * pace, heart rate, running-form metrics, elevation, calories and the route polyline are nullable.
 */
package com.ellavio.aisri.data.api

/**
 * isMine defaults to false, so a caller that omits it gets an activity marked as not owned.
 */
data class ActivityDetail(
    val name: String,
    val date: String,
    val distanceKm: Double,
    val durationMin: Double,
    val pace: String?,
    val avgHr: Double?,
    val maxHr: Double?,
    val cadence: Double?,
    val strideCm: Double?,
    val vertOscCm: Double?,
    val gctMs: Double?,
    val gctBalancePct: Double?,
    val vertRatioPct: Double?,
    val elevationM: Double?,
    val calories: Double?,
    val polyline: String?,
    val hasGarminPremium: Boolean,
    /** The signed-in user owns this activity (is_mine). */
    val isMine: Boolean = false,
)
