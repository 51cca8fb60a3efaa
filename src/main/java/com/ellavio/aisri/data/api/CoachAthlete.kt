/*
 * Immutable per-athlete summary of weekly distance, sessions, run recency and form signals, plus a
 * needsAttention flag and a flag list.
 */
package com.ellavio.aisri.data.api

data class CoachAthlete(
    val userId: String,
    val name: String,
    val weeklyKm: Double,
    val sessionsThisWeek: Int,
    val lastRunDaysAgo: Int?,
    val formBand: String?,
    val decouplingPct: Double?,
    val volumeTrend: String?,
    val needsAttention: Boolean,
    val flags: List<AthleteFlag>,
    val vdot: Double? = null,
    val readinessBand: String? = null,
    val readinessScore: Int? = null,
    val todayCommentCount: Int = 0,
)
