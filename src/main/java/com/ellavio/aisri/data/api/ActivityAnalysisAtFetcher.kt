/*
 * Requests one activity's analysis at the given path and flattens its nested sections into a
 * single ActivityAnalysis. Each optional section (workout, fatigue, tomorrow, workout_accuracy) is
 * read with optJSONObject, so a missing section turns every field taken from it into null. Errors
 * from the request or the JSON parse are not caught and propagate to the caller.
 */
package com.ellavio.aisri.data.api

import org.json.JSONObject

/** Fetches and parses the analysis of an activity from the server. */
class ActivityAnalysisAtFetcher(private val path: String, private val token: String) {
    suspend operator fun invoke(): ActivityAnalysis {
        val j = JSONObject(ApiClient.request("GET", path, token = token))
        val w = j.optJSONObject("workout")
        val f = j.optJSONObject("fatigue")
        val t = j.optJSONObject("tomorrow")
        // A missing adaptation array gives an empty list, not null, and each element must be an
        // object or getJSONObject throws.
        val adapt = j.optJSONArray("adaptation")
        val aitems = buildList {
            if (adapt != null) for (i in 0 until adapt.length()) {
                val o = adapt.getJSONObject(i)
                add(AdaptItem(o.optString("label"), o.optString("status"), o.optString("detail")))
            }
        }
        val wa = j.optJSONObject("workout_accuracy")
        // Top-level distance and duration default to 0.0, while name and date fall back to
        // optString's default.
        return ActivityAnalysis(
            name = j.optString("name"), date = j.optString("date"),
            distanceKm = j.optDouble("distance_km", 0.0), durationMin = j.optDouble("duration_min", 0.0),
            trimp = optDoubleOrNull(j, "trimp"),
            workout = w?.let {
                // A WorkoutExec is built only when the workout section exists; its deltas stay
                // null when their keys are absent.
                WorkoutExec(
                    it.optString("status"), it.optString("label"),
                    optIntOrNull(it, "pace_delta_sec"), optDoubleOrNull(it, "hr_delta"),
                    optStringOrNull(it, "execution")
                )
            },
            fatigueState = f?.let { optStringOrNull(it, "state") },
            fatigueNote = f?.let { optStringOrNull(it, "note") },
            ctl = f?.let { optDoubleOrNull(it, "ctl") },
            atl = f?.let { optDoubleOrNull(it, "atl") },
            tsb = f?.let { optDoubleOrNull(it, "tsb") },
            adaptation = aitems,
            tomorrowAction = t?.let { optStringOrNull(it, "action") },
            tomorrowReason = t?.let { optStringOrNull(it, "reason") },
            accuracyOverall = wa?.let { optIntOrNull(it, "overall_pct") },
            accuracyPace = wa?.let { optIntOrNull(it, "pace_pct") },
            accuracyDistance = wa?.let { optIntOrNull(it, "distance_pct") },
            plannedZoneLabel = wa?.let { optStringOrNull(it, "planned_zone_label") },
        )
    }
}
