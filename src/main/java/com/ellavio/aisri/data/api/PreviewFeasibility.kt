package com.ellavio.aisri.data.api

import org.json.JSONObject

/**
 * Builds a goal-feasibility preview: posts the target to the feasibility
 * endpoint, reads the current VDOT from the training paces and computes the
 * weeks remaining until [targetDate]. Each lookup is best-effort — a failed
 * one just leaves its fields null.
 */
internal class PreviewFeasibility(
    private val raceType: String,
    private val targetTimeSec: Int,
    private val targetDate: String,
    private val token: String,
) : () -> GoalProgress {
    /**
     * Failures are caught per lookup, so a failed call only nulls its own fields, never the
     * others.
     */
    override fun invoke(): GoalProgress {
        val feasibility = runCatching {
            val body = JSONObject()
                .put("race_type", raceType)
                .put("target_time_seconds", targetTimeSec)
                .put("target_date", targetDate)
            ApiClient.request("POST", "/profile/goals/feasibility", body, token)
                .let { JSONObject(it).optJSONObject("feasibility") }
        }.getOrNull()

        val vdot = runCatching {
            ApiClient.request("GET", "/profile/training-paces", null, token)
                .let { JSONObject(it) }.let { optDoubleOrNull(it, "vdot") }
        }.getOrNull()

        // Counts whole weeks, truncated: 20 days ahead gives 2. A past date gives a negative
        // count, and a date that isn't ISO yyyy-MM-dd gives null.
        val weeksRemaining = runCatching {
            java.time.temporal.ChronoUnit.WEEKS
                .between(java.time.LocalDate.now(), java.time.LocalDate.parse(targetDate))
                .toInt()
        }.getOrNull()

        // A missing limiters array becomes an empty list, not null. The limiters array is read
        // outside runCatching, so errors there propagate. racePace is always null here.
        return GoalProgress(
            raceType = raceType,
            goalTime = com.ellavio.aisri.data.api.ApiClient.secToHms(targetTimeSec),
            currentTime = feasibility?.let { optStringOrNull(it, "est_current_time_formatted") },
            achievableTime = feasibility?.let { optStringOrNull(it, "achievable_time_formatted") },
            improvementPct = feasibility?.let { optDoubleOrNull(it, "improvement_needed_pct") },
            weeksNeeded = feasibility?.let { optIntOrNull(it, "weeks_needed_for_goal") },
            weeksToRace = weeksRemaining,
            verdict = feasibility?.let { optStringOrNull(it, "verdict") },
            racePace = null,
            currentVdot = vdot,
            message = feasibility?.let { optStringOrNull(it, "message") },
            limiters = feasibility?.optJSONArray("limiters")?.let { arr ->
                (0 until arr.length()).map { arr.getString(it) }
            } ?: emptyList(),
        )
    }
}
