package com.ellavio.aisri.data.api

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Submit a time trial and return the resulting VDOT.
internal suspend fun CoroutineScope.timeTrialIo(distanceM: Int, timeS: Int, token: String): Double? {
    val b = JSONObject().put("distance_m", distanceM).put("time_s", timeS)
    // Not wrapped: request or parse errors propagate; null means no "vdot" in the response.
    val res = JSONObject(ApiClient.request("POST", "/profile/time-trial", b, token))
    return res.optDoubleOrNull("vdot")
}
