package com.ellavio.aisri.data.api

/** One interval block of a run. */
data class RunInterval(
    val index: String,
    val type: String,
    val time: String,
    val timeS: Int,
    val distanceKm: Double,
    val pace: String,
    val paceSecPerKm: Int,
)
