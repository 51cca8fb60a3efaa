/*
 * Copies a workout by id and parses the copy, whether it is wrapped under "workout" or returned
 * top-level.
 */
package com.ellavio.aisri.data.api

import org.json.JSONObject

internal suspend fun copyWorkoutIo(id: String, token: String?): WorkoutTemplate? {
    val j = JSONObject(ApiClient.request("POST", "/workouts/$id/copy", JSONObject(), token))
    return WorkoutTemplate.fromJson(j.optJSONObject("workout") ?: j)
}
