package com.ellavio.aisri.data.api

import org.json.JSONObject

/**
 * Parses a coach report-cards response body: one [TeamCardRow] per entry of
 * its `athletes` array, or an empty list when that array is absent.
 */
fun parseCoachReportCards(raw: String): List<TeamCardRow> {
    // Malformed raw text throws JSONException. Only a missing athletes array yields the empty
    // list.
    val arr = JSONObject(raw).optJSONArray("athletes") ?: return emptyList()
    val out = mutableListOf<TeamCardRow>()
    for (i in 0 until arr.length()) {
        val o = arr.getJSONObject(i)
        // Metric fields use OrNull getters, so an athlete without data keeps null rather than 0.
        out += TeamCardRow(
            athleteId = o.optString("athlete_id"),
            name = o.optString("name"),
            engine = o.optIntOrNull("engine"),
            weekKm = o.optDoubleOrNull("week_km"),
            acwr = o.optDoubleOrNull("acwr"),
            consistencyPct = o.optIntOrNull("consistency_pct"),
            accuracyPct = o.optIntOrNull("accuracy_pct"),
            runsThisWeek = o.optIntOrNull("runs_this_week"),
            alert = o.optStringOrNull("alert"),
        )
    }
    return out
}
