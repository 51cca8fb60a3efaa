package com.ellavio.aisri.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Log a manual race result as a personal best. Only [key] is sent, wrapped
 * in a "bests" map.
 */
internal suspend fun logRaceResultIo(
    timeSeconds: Int, date: String?, key: String, token: String,
): String = withContext(Dispatchers.IO) {
    // JSONObject.put with a null date drops the key, leaving only time_seconds.
    val result = JSONObject().put("time_seconds", timeSeconds).put("date", date)
    // Shape sent: {"bests": {key: {"time_seconds": …, "date": …}}}.
    val bests = JSONObject().put("bests", JSONObject().put(key, result))
    ApiClient.request("POST", "/profile/personal-bests", bests, token)
}
