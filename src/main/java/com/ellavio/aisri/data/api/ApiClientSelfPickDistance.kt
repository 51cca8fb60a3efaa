package com.ellavio.aisri.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Save a distance run for a date. `zone` is included only when non-null. */
suspend fun ApiClient.selfPickDistanceIo(
    workoutType: String, label: String, distanceKm: Double, zone: String?,
    date: String, token: String,
): Boolean = withContext(Dispatchers.IO) {
    // org.json rejects NaN or infinite distanceKm by throwing before the try, so that error
    // reaches the caller.
    val body = JSONObject().put("workout_type", workoutType)
        .put("label", label)
        .put("distance_km", distanceKm)
    if (zone != null) body.put("zone", zone)
    try { request("POST", "/profile/plan/$date", body, token = token); true } catch (_: Throwable) { false }
}
