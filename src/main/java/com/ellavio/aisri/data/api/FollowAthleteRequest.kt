/*
 * Follows an athlete and returns the reported following flag and follower count, defaulting to
 * false and 0.
 */
package com.ellavio.aisri.data.api

import org.json.JSONObject

suspend fun followAthleteRequest(userId: String, token: String): Pair<Boolean, Int> {
    val d = JSONObject(ApiClient.request("POST", "/athletes/$userId/follow", JSONObject(), token))
    return d.optBoolean("following", false) to d.optInt("followers_count", 0)
}
