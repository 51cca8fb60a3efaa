/*
 * Builds a JSON plan body and posts it to one athlete's plan for one date, reporting success as a
 * Boolean.
 */
package com.ellavio.aisri.data.api

import org.json.JSONObject

internal suspend fun coachSetAthletePlanIo(
    workoutType: String, label: String, distanceKm: Double?, durationMin: Int?, zone: String?, reason: String?,
    athleteId: String, date: String, token: String?,
): Boolean {
    val body = JSONObject().put("workout_type", workoutType).put("label", label)
    // Null optional fields are left out of the body, not sent as JSON null.
    if (distanceKm != null) body.put("distance_km", distanceKm)
    if (durationMin != null) body.put("duration_min", durationMin)
    if (zone != null) body.put("zone", zone)
    if (reason != null) body.put("reason", reason)
    // Any exception from the request becomes false, and the response text is ignored.
    return runCatching { ApiClient.request("POST", "/coach/athletes/$athleteId/plan/$date", body, token); true }.getOrDefault(false)
}
