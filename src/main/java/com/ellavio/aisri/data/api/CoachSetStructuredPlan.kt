/*
 * Posts a plan whose nested structure object travels under "structure" to the per-athlete,
 * per-date plan route, returning false on any failure.
 */
package com.ellavio.aisri.data.api

import org.json.JSONObject

/** Coach plans a STRUCTURED session for an athlete. */
internal suspend fun coachSetStructuredPlanIo(
    workoutType: String, label: String, structure: JSONObject,
    athleteId: String, date: String, token: String?,
): Boolean {
    val body = JSONObject().put("workout_type", workoutType).put("label", label).put("structure", structure)
    return runCatching { ApiClient.request("POST", "/coach/athletes/$athleteId/plan/$date", body, token); true }.getOrDefault(false)
}
