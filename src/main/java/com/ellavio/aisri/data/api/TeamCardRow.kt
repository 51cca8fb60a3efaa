/*
 * One athlete's team-card row, where every field except the id and name may be null.
 */
package com.ellavio.aisri.data.api

data class TeamCardRow(
    val athleteId: String,
    val name: String,
    val engine: Int?,
    val weekKm: Double?,
    val acwr: Double?,
    val consistencyPct: Int?,
    val accuracyPct: Int?,
    val runsThisWeek: Int?,
    val alert: String?,
)
