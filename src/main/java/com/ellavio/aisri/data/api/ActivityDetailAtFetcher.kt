/*
 * Requests one activity's detail at the given path and maps the top-level JSON fields to
 * ActivityDetail. Distance and duration default to 0.0, the two flags default to false, and every
 * other metric is null when absent. Request or parse errors are not caught.
 */
package com.ellavio.aisri.data.api

import org.json.JSONObject

/** Fetches and parses the detail of an activity from the server. */
class ActivityDetailAtFetcher(private val path: String, private val token: String) {
    suspend operator fun invoke(): ActivityDetail {
        val j = JSONObject(ApiClient.request("GET", path, token = token))
        // Keys are renamed on the way, for example cadence_spm becomes cadence and gct_ms becomes
        // gctMs.
        return ActivityDetail(
            name = j.optString("name"), date = j.optString("date"),
            distanceKm = j.optDouble("distance_km", 0.0), durationMin = j.optDouble("duration_min", 0.0),
            pace = optStringOrNull(j, "pace"), avgHr = optDoubleOrNull(j, "avg_hr"),
            maxHr = optDoubleOrNull(j, "max_hr"),
            cadence = optDoubleOrNull(j, "cadence_spm"),
            strideCm = optDoubleOrNull(j, "stride_length_cm"),
            vertOscCm = optDoubleOrNull(j, "vertical_oscillation_cm"),
            gctMs = optDoubleOrNull(j, "gct_ms"),
            gctBalancePct = optDoubleOrNull(j, "gct_balance_pct"),
            vertRatioPct = optDoubleOrNull(j, "vertical_ratio_pct"),
            elevationM = optDoubleOrNull(j, "elevation_gain_m"),
            calories = optDoubleOrNull(j, "total_calories"),
            polyline = j.optJSONObject("map")?.let {
                // Follows the same route rule as ActivitiesListAtParser: summary_polyline first,
                // then polyline, and null without a map object.
                optStringOrNull(it, "summary_polyline") ?: optStringOrNull(it, "polyline")
            },
            hasGarminPremium = j.optBoolean("has_garmin_premium", false),
            isMine = j.optBoolean("is_mine", false),
        )
    }
}
