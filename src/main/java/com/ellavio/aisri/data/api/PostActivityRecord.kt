/*
 * Serialises a recorded run, with an optional GPS track, into a JSON body and POSTs it on the IO
 * dispatcher. It returns the server's activity id and duplicate flag, or null when no positive id
 * comes back.
 */
package com.ellavio.aisri.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Upload a GPS track → POST /profile/activities/record.
 *  `points` = (lat, lng, t) triples. Returns (activityId, duplicate) or null. */
suspend fun ApiClient.recordActivityIo(
    name: String,
    distanceM: Double,
    movingTimeS: Int,
    workoutType: String,
    startTimeIso: String?,
    logDate: String?,
    rpe: Int?,
    points: List<Triple<Double, Double, Int>>,
    token: String,
): Pair<Long, Boolean>? = withContext(Dispatchers.IO) {
    // elapsed_time_s is given movingTimeS as well, so both durations sent are always equal.
    val body = JSONObject()
        .put("name", name)
        .put("distance_m", distanceM)
        .put("moving_time_s", movingTimeS)
        .put("elapsed_time_s", movingTimeS)
        .put("workout_type", workoutType)
    // Null optional fields are left out of the body entirely rather than sent as JSON null.
    if (startTimeIso != null) body.put("start_time", startTimeIso)
    if (logDate != null) body.put("log_date", logDate)
    if (rpe != null) body.put("rpe", rpe)
    // An empty track omits the "points" key altogether.
    if (points.isNotEmpty()) {
        val arr = JSONArray()
        for ((lat, lng, t) in points)
            // Each (lat, lng, t) triple becomes one {lat, lng, t} object, in list order.
            arr.put(JSONObject().put("lat", lat).put("lng", lng).put("t", t))
        body.put("points", arr)
    }
    // Not wrapped in runCatching, so request or parse exceptions reach the caller.
    val json = JSONObject(ApiClient.request("POST", "/profile/activities/record", body, token))
    val id = json.optLong("activity_id")
    // optLong gives 0 when activity_id is absent or not numeric, which this check turns into null.
    if (id <= 0) return@withContext null
    id to json.optBoolean("duplicate", false)
}
