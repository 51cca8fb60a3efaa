/*
 * Fetches plan-matching figures for one activity by id and maps them to PlannedAccuracy. Absent
 * numeric or text fields are left null, and the two flags default to false.
 */
package com.ellavio.aisri.data.api

import org.json.JSONObject

/**
 * How a run matched the plan; null when the request fails.
 */
class ActivityAccuracyFetcher(private val activityId: Long, private val token: String) {
    suspend operator fun invoke(): PlannedAccuracy? {
        // runCatching covers both the request and the JSON parsing, so either failure returns null
        // rather than throwing.
        val a = runCatching {
            JSONObject(ApiClient.request("GET", "/profile/activities/$activityId/accuracy", token = token))
        }.getOrNull() ?: return null
        // Percentages are read as integers, and the planned distance comes as a low/high range in
        // km.
        return PlannedAccuracy(
            hasPlan = a.optBoolean("has_plan", false),
            plannedType = optStringOrNull(a, "planned_type"),
            plannedLabel = optStringOrNull(a, "planned_label"),
            plannedZone = optStringOrNull(a, "planned_zone"),
            plannedKmLo = optDoubleOrNull(a, "planned_km_lo"),
            plannedKmHi = optDoubleOrNull(a, "planned_km_hi"),
            plannedDurationMin = optIntOrNull(a, "planned_duration_min"),
            distancePct = optIntOrNull(a, "distance_pct"),
            durationPct = optIntOrNull(a, "duration_pct"),
            overallPct = optIntOrNull(a, "overall_pct"),
            ranOnRestDay = a.optBoolean("ran_on_rest_day", false),
        )
    }
}
