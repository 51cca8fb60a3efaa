/*
 * Holds one sleep summary: a hasData flag with optional reason, score, hours, stage percentages,
 * average heart rate and source, all defaulting to null.
 */
package com.ellavio.aisri.data.api

/**
 * nights is non-nullable and defaults to an empty list.
 */
data class HomeSleep(
    val hasData: Boolean,

    val reason: String? = null,

    val date: String? = null,
    val score: Int? = null,
    val hours: Double? = null,

    val deepPct: Double? = null,
    val lightPct: Double? = null,
    val remPct: Double? = null,
    val awakePct: Double? = null,

    val hrAvg: Int? = null,
    val source: String? = null,

    val nights: List<HomeSleepNight> = emptyList()
)
