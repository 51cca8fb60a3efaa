/*
 * Fetches up to 20 suggested athletes and turns each entry of the response's `users` array into a
 * DiscoverAthlete, giving an empty list when that array is absent.
 */
package com.ellavio.aisri.data.api

import org.json.JSONObject

suspend fun discoverAthletesRequest(token: String): List<DiscoverAthlete> {
    val body = ApiClient.request("GET", "/athletes/discover?limit=20", null, token)
    val arr = JSONObject(body).optJSONArray("users")
    val out = mutableListOf<DiscoverAthlete>()
    if (arr != null) for (i in 0 until arr.length()) {
        val o = arr.getJSONObject(i)
        // A missing `user_id` becomes an empty string, and a name that optStringOrNull yields as
        // null becomes "Athlete".
        out.add(DiscoverAthlete(
            userId = o.optString("user_id"),
            name = o.optStringOrNull("name") ?: "Athlete",
            avatar = o.optStringOrNull("avatar"),
            mutualCount = o.optInt("mutual_count", 0),
            isFollowing = o.optBoolean("is_following", false),
        ))
    }
    return out
}
