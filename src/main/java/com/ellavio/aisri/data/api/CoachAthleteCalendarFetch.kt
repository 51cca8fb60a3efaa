/*
 * Loads one athlete's month calendar on the IO dispatcher and turns it into planned sessions plus
 * logged runs grouped by day of month; a failing request or JSON parse returns null instead of
 * throwing.
 */
package com.ellavio.aisri.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Fetch one athlete's calendar for a month; null if the request fails. */
suspend fun ApiClient.coachAthleteCalendarIo(year: Int, month: Int, athleteId: String,
                                           token: String): CoachCalendar? = withContext(Dispatchers.IO) {
    val o = runCatching {
        JSONObject(ApiClient.request("GET", "/coach/athletes/$athleteId/calendar?year=$year&month=$month", null, token))
    }.getOrNull() ?: return@withContext null
    val plans = mutableListOf<CoachCalPlan>()
    val parr = o.optJSONArray("plans")
    if (parr != null) for (i in 0 until parr.length()) {
        val p = parr.getJSONObject(i)
        // The last two characters of "date" are the day of month; fall back to the position.
        val date = p.optString("date")
        // A date ending in "07" gives day 7; if the last two characters don't parse, the plan at
        // index 2 gets day 3.
        val day = date.takeLast(2).toIntOrNull() ?: (i + 1)
        plans.add(CoachCalPlan(day, p.optString("type"), p.optBoolean("is_running", false),
            p.optDoubleOrNull("km_lo"), p.optDoubleOrNull("km_hi"),
            p.optString("title"), p.optStringOrNull("label")))
    }
    val days = mutableMapOf<Int, List<CoachCalRun>>()
    val dobj = o.optJSONObject("days")
    if (dobj != null) {
        val keys = dobj.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            // Keys whose value isn't an array are skipped.
            val arr = dobj.optJSONArray(k) ?: continue
            val runs = mutableListOf<CoachCalRun>()
            for (i in 0 until arr.length()) {
                val r = arr.getJSONObject(i)
                runs.add(CoachCalRun(r.optLong("id"), r.optString("name"), r.optString("type"),
                    r.optDouble("distance_km", 0.0), r.optDouble("duration_min", 0.0), r.optDoubleOrNull("avg_hr")))
            }
            // Non-numeric keys are dropped here, so the map only holds integer days.
            k.toIntOrNull()?.let { days[it] = runs }
        }
    }
    // Year and month fall back to the requested values when the response omits them.
    CoachCalendar(o.optString("name"), o.optInt("year", year), o.optInt("month", month), plans, days)
}
