package com.ellavio.aisri.data.api

/** A group's combined training for a week. */
data class GroupWeek(
    val runs: Int,
    val km: Double,
    val timeMin: Int,
    val elevationM: Double,
)
