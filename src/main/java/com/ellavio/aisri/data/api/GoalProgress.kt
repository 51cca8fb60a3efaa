package com.ellavio.aisri.data.api

// ── Training Goals ────────────────────────────────────────────────────────────

data class GoalProgress(
    val raceType: String?, val goalTime: String?, val currentTime: String?, val achievableTime: String?,
    val improvementPct: Double?, val weeksNeeded: Int?, val weeksToRace: Int?,
    val verdict: String?, val racePace: String?, val currentVdot: Double?,
    val message: String?, val limiters: List<String>,
)
