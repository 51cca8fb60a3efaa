/*
 * Holds one numbered split of a run, with time and pace as both display text and whole seconds;
 * heart rate, zone, cadence and elevation change may be null.
 */
package com.ellavio.aisri.data.api

data class RunSplit(
    val split: Int,
    val distanceKm: Double,
    val time: String,
    val timeS: Int,
    val pace: String,
    val paceSec: Int,
    val avgHr: Int?,
    val hrZone: Int?,
    val cadenceSpm: Int?,
    val elevChangeM: Double?
)
