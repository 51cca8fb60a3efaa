/*
 * Fetches the coach's athlete list on the IO dispatcher. Each entry of the `athletes` array
 * becomes a CoachAthlete, and its nested `flags` array becomes AthleteFlag items. Nothing here is
 * wrapped in runCatching, so a body that is not a JSON object makes the JSONObject constructor
 * throw to the caller.
 */
package com.ellavio.aisri.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** GET /coach-kura/athletes */
suspend fun coachAthletesIo(token: String): List<CoachAthlete> = withContext(Dispatchers.IO) {
    val body = ApiClient.request("GET", "/coach-kura/athletes", null, token)
    // A response without an `athletes` array yields an empty list rather than an error.
    val arr = JSONObject(body).optJSONArray("athletes") ?: return@withContext emptyList()
    val out = mutableListOf<CoachAthlete>()
    for (i in 0 until arr.length()) {
        // getJSONObject throws when an element is not an object, which aborts the whole list.
        val o = arr.getJSONObject(i)
        val flagsArr = o.optJSONArray("flags")
        val flags = mutableListOf<AthleteFlag>()
        // Missing `flags` leaves an empty list, so the flags are never null.
        if (flagsArr != null) {
            for (j in 0 until flagsArr.length()) {
                val f = flagsArr.getJSONObject(j)
                flags += AthleteFlag(
                    level = f.optString("level"),
                    code = f.optString("code"),
                    msg = f.optString("msg"),
                )
            }
        }
        // weeklyKm, sessionsThisWeek and todayCommentCount fall back to 0 when absent, and
        // org.json gives "" for absent strings and false for needsAttention.
        out += CoachAthlete(
            userId = o.optString("user_id"),
            name = o.optString("name"),
            weeklyKm = o.optDouble("weekly_km", 0.0),
            sessionsThisWeek = o.optInt("sessions_this_week"),
            lastRunDaysAgo = o.optIntOrNull("last_run_days_ago"),
            formBand = o.optStringOrNull("form_band"),
            decouplingPct = o.optDoubleOrNull("decoupling_pct"),
            volumeTrend = o.optStringOrNull("volume_trend"),
            needsAttention = o.optBoolean("needs_attention", false),
            flags = flags,
            vdot = o.optDoubleOrNull("vdot"),
            readinessBand = o.optStringOrNull("readiness_band"),
            readinessScore = o.optIntOrNull("readiness_score"),
            todayCommentCount = o.optInt("today_comment_count", 0),
        )
    }
    out
}
