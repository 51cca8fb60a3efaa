package com.ellavio.aisri.data.api

import org.json.JSONObject

/**
 * POST /workouts → WorkoutTemplate.
 *
 * The created template is read from the response's "workout" object, or from the
 * response root when that key is absent. Request and parse errors propagate to the caller.
 */
internal fun createWorkoutBlock(body: JSONObject, token: String): WorkoutTemplate? {
    val json = ApiClient.request("POST", "/workouts", body, token)
    val obj = JSONObject(json)
    // Falls back to the root object, so wrapped and bare response shapes parse the same way.
    val workout = obj.optJSONObject("workout") ?: obj
    return WorkoutTemplate.fromJson(workout)
}
