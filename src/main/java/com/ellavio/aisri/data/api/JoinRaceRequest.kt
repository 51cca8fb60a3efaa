/*
 * Posts an empty JSON body to the race's join endpoint on the IO dispatcher and returns the
 * server's going flag with the going count.
 */
package com.ellavio.aisri.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun joinRaceIo(raceId: String, token: String): Pair<Boolean, Int> = withContext(Dispatchers.IO) {
    val response = ApiClient.request("POST", "/races/$raceId/join", JSONObject(), token)
    val json = JSONObject(response)
    // If either field is missing, the result falls back to false and 0.
    json.optBoolean("going_by_me", false) to json.optInt("going_count", 0)
}
