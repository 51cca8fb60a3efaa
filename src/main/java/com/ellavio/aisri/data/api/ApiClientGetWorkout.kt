/*
 * Fetches a workout by id, parsing the nested workout object if present, else the whole response.
 */
package com.ellavio.aisri.data.api

import org.json.JSONObject

internal suspend fun ApiClient.getWorkoutIo(id: String, token: String): WorkoutTemplate {
    val obj = JSONObject(request("GET", "/workouts/$id", null, token))
    val workoutObj = obj.optJSONObject("workout") ?: obj
    return WorkoutTemplate.fromJson(workoutObj)
}
