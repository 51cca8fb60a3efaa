/*
 * Saves a self-set structured workout for one date on the IO dispatcher, returning true when the
 * request returns and false when it throws.
 */
package com.ellavio.aisri.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun selfSetStructuredPlanIo(
    workoutType: String, label: String, structure: JSONObject,
    date: String, token: String,
): Boolean = withContext(Dispatchers.IO) {
    val body = JSONObject()
        .put("workout_type", workoutType)
        .put("label", label)
        .put("structure", structure)
    // The response body is ignored; only whether the request throws decides the result.
    runCatching { ApiClient.request("POST", "/profile/plan/$date", body, token) }
        .map { true }
        .getOrDefault(false)
}
