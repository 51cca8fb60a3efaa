/*
 * Fetches up to 50 followers of `userId`, parsing each `users` entry with
 * ApiClient.parseAthleteRef; a missing array gives an empty list.
 */
package com.ellavio.aisri.data.api

import org.json.JSONObject

suspend fun followersRequest(userId: String, token: String): List<AthleteRef> {
    val body = ApiClient.request("GET", "/athletes/$userId/followers?limit=50", null, token)
    return JSONObject(body).optJSONArray("users")?.let { a ->
        (0 until a.length()).map { ApiClient.parseAthleteRef(a.getJSONObject(it)) }
    } ?: emptyList()
}
