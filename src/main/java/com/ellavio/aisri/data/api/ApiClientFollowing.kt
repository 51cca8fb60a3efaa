/*
 * Fetches the athletes a user follows, at most 50 per request, each mapped to an AthleteRef.
 */
package com.ellavio.aisri.data.api

import org.json.JSONObject

internal suspend fun ApiClient.followingIo(
    userId: String,
    token: String
): List<AthleteRef> {
    val obj = JSONObject(request("GET", "/athletes/$userId/following?limit=50", null, token))
    // A missing users array yields an empty list.
    val arr = obj.optJSONArray("users") ?: return emptyList()
    val out = mutableListOf<AthleteRef>()
    for (i in 0 until arr.length()) {
        out.add(parseAthleteRef(arr.getJSONObject(i)))
    }
    return out
}
