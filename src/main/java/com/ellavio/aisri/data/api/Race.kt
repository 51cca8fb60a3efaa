package com.ellavio.aisri.data.api

/** A race with its attendance counts. */
data class Race(
    val id: String,
    val slug: String,
    val title: String,
    val raceDate: String,
    val distanceLabel: String,
    val distanceKm: Double?,
    val city: String?,
    val region: String?,
    val venue: String?,
    val description: String?,
    val registrationUrl: String?,
    val badgeKey: String?,
    val goingCount: Int,
    val goingByMe: Boolean,
    val squadGoingCount: Int,
    val weeksUntil: Int?,
)
