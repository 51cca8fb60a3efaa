/*
 * Describes one choice for today, with its duration, optional km bounds and zone, and a reason.
 */
package com.ellavio.aisri.data.api

data class TodayChoice(
    val id: String,
    val emoji: String,
    val label: String,
    val shortDesc: String,
    val durationMin: Int,
    val kmLo: Double?,
    val kmHi: Double?,
    val zone: String?,
    val type: String,
    val reason: String,
)
