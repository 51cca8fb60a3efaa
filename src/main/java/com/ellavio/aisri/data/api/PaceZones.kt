/*
 * Holds a goal flag, nullable race fields, a zone list, and pace table groups, which default to
 * empty.
 */
package com.ellavio.aisri.data.api

data class PaceZones(
    val hasGoal: Boolean,
    val raceType: String?,
    val targetTime: String?,
    val targetDate: String?,
    val racePace: String?,
    val zones: List<PaceZone>,
    val paceTable: List<PaceTableGroup> = emptyList()
)
