/*
 * Uploads a Health Connect workout as a recorded activity. It returns the new activity id paired
 * with the server's duplicate flag, or null when no positive id comes back.
 */
package com.ellavio.aisri.data.api

import org.json.JSONArray
import org.json.JSONObject

suspend fun importHealthWorkoutIo(
    name: String,
    distanceM: Double,
    movingTimeS: Int,
    workoutType: String,
    startTimeIso: String,
    avgHr: Long?,
    maxHr: Long?,
    route: List<Pair<Double, Double>>,
    token: String,
): Pair<Long, Boolean>? {
    // Elapsed time is sent equal to moving time, because only one duration is passed in.
    val body = JSONObject()
        .put("name", name).put("distance_m", distanceM).put("moving_time_s", movingTimeS)
        .put("elapsed_time_s", movingTimeS).put("workout_type", workoutType)
        .put("start_time", startTimeIso).put("source", "health_connect")
    if (avgHr != null) body.put("avg_heartrate", avgHr)
    if (maxHr != null) body.put("max_heartrate", maxHr)
    // An empty route sends no points key rather than an empty array.
    if (route.isNotEmpty()) {
        body.put("points", JSONArray().apply {
            route.forEach { (lat, lng) -> put(JSONObject().put("lat", lat).put("lng", lng)) }
        })
    }
    val j = JSONObject(ApiClient.request("POST", "/profile/activities/record", body, token))
    // A missing activity_id reads as 0 and so returns null.
    val id = j.optLong("activity_id"); if (id <= 0) return null
    return id to j.optBoolean("duplicate", false)
}
