package com.ellavio.aisri.data.api

import java.time.LocalDate
import java.time.temporal.ChronoUnit

import org.json.JSONObject

// ─────────────────────────────────────────────────────────────────────────────
// Goal progress — pace-zones + training-paces + on-the-fly feasibility
// ─────────────────────────────────────────────────────────────────────────────
// Hits the three endpoints needed for the goal summary.  training-paces and
// feasibility are best-effort: if either fails, the fields it supplies are
// left null so whatever IS available can still be returned.

internal suspend fun ApiClient.goalProgressIo(token: String): GoalProgress? {
    // 1. Pull the goal + pace zones.  Without has_goal=true we have
    //    nothing to render and bail out.
    val pz = JSONObject(request("GET", "/profile/pace-zones", null, token))
    if (!pz.optBoolean("has_goal", false)) return null

    val raceType = optStringOrNull(pz, "race_type")
    val targetTimeFmt = optStringOrNull(pz, "target_time_formatted")
    val targetIso = optStringOrNull(pz, "target_date")
    val racePaceFmt = pz.optJSONObject("pace_zones")
        ?.let { optStringOrNull(it, "race_pace_formatted") }

    // A null here skips the feasibility request below.
    val target_time_seconds = hmsToSeconds(targetTimeFmt)

    // 2. VDOT from training-paces (best-effort).
    val vdot = runCatching {
        // A failure here only drops vdot. The pace-zones request above is not caught, so its
        // failure propagates.
        val tp = JSONObject(request("GET", "/profile/training-paces", null, token))
        optDoubleOrNull(tp, "vdot")
    }.getOrNull()

    // 3. Weeks-to-race.
    val weeksToRace = targetIso?.let {
        runCatching {
            val now = LocalDate.now()
            // Only the first ten characters, the yyyy-MM-dd part, are parsed, so any time suffix
            // is ignored. A malformed date leaves weeksToRace null.
            val tgt = LocalDate.parse(it.take(10))
            // Counts whole weeks, truncated: 13 days ahead gives 1, and a past date gives a
            // negative number.
            ChronoUnit.WEEKS.between(now, tgt).toInt()
        }.getOrNull()
    }

    // 4. Feasibility check (best-effort).  Needs race_type + a numeric
    //    target so we only fire it when both are present.
    val feas = if (raceType != null && target_time_seconds != null) {
        runCatching {
            val body = JSONObject()
                .put("race_type", raceType)
                .put("target_time_seconds", target_time_seconds)
                .apply {
                    if (targetIso != null) put("target_date", targetIso)
                }
            val resp = JSONObject(
                request("POST", "/profile/goals/feasibility", body, token)
            )
            // A response without a feasibility object leaves every feasibility field null, the
            // same as a failed call.
            resp.optJSONObject("feasibility")
        }.getOrNull()
    } else null

    // warningMessages comes from limiters. It is an empty list, never null, when feasibility is
    // missing.
    return GoalProgress(
        raceType                 = raceType,
        goalTime                 = targetTimeFmt,
        currentTime              = feas?.let { optStringOrNull(it, "est_current_time_formatted") },
        achievableTime           = feas?.let { optStringOrNull(it, "achievable_time_formatted") },
        improvementPct           = feas?.let { optDoubleOrNull(it, "improvement_needed_pct") },
        weeksNeeded              = feas?.let { optIntOrNull(it, "weeks_needed_for_goal") },
        weeksToRace              = weeksToRace,
        verdict                  = feas?.let { optStringOrNull(it, "verdict") },
        racePace                 = racePaceFmt,
        currentVdot              = vdot,
        message                  = feas?.let { optStringOrNull(it, "message") },
        limiters                 = feas?.optJSONArray("limiters")?.let { arr ->
            (0 until arr.length()).map { arr.getString(it) }
        } ?: emptyList()
    )
}
