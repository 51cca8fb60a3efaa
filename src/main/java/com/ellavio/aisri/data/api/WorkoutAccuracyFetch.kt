/*
 * Fetches one activity's planned-vs-actual accuracy and maps the JSON into a WorkoutAccuracy,
 * using a private helper to build the distance and pace row lists.
 */
package com.ellavio.aisri.data.api

import org.json.JSONObject

/**
 * Planned-vs-actual accuracy for an activity.
 *
 * @return null when the request or its parsing fails.
 */
suspend fun workoutAccuracyFetch(activityId: Long, token: String): WorkoutAccuracy? {
    // Only the request and the JSONObject construction sit inside runCatching, and any exception
    // there makes the function return null.
    val j = runCatching {
        JSONObject(
            ApiClient.request("GET", "/profile/activities/$activityId/workout-accuracy", token = token)
        )
    }.getOrNull() ?: return null
    // Booleans default to false; percentages are null when missing, null or NaN; labels are null
    // when blank.
    return WorkoutAccuracy(
        hasPlan = j.optBoolean("has_plan", false),
        isStructured = j.optBoolean("is_structured", false),
        plannedLabel = j.optStringOrNull("planned_label"),
        plannedZone = j.optStringOrNull("planned_zone"),
        overallPct = j.optIntOrNull("overall_pct"),
        distancePct = j.optIntOrNull("distance_pct"),
        pacePct = j.optIntOrNull("pace_pct"),
        distanceRows = j.workoutAccuracyRows("distance_rows"),
        paceRows = j.workoutAccuracyRows("pace_rows"),
    )
}

/**
 * Builds the rows from the array under key, and a missing array gives an empty list.
 */
private fun JSONObject.workoutAccuracyRows(key: String): List<WaRow> {
    val rows = mutableListOf<WaRow>()
    val a = optJSONArray(key) ?: return rows
    for (i in 0 until a.length()) {
        val r = a.getJSONObject(i)
        // label falls back to an empty string, while planned, actual and delta become null when
        // absent or blank.
        rows += WaRow(
            label = r.optString("label"),
            planned = r.optStringOrNull("planned"),
            actual = r.optStringOrNull("actual"),
            delta = r.optStringOrNull("delta"),
        )
    }
    return rows
}
