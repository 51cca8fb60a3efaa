/*
 * Loads every challenge on the IO dispatcher and parses each element of the "challenges" array
 * with parseChallenge, keeping server order.
 */
package com.ellavio.aisri.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** All challenges returned by the server. */
suspend fun ApiClient.challengesIo(token: String): List<Challenge> = withContext(Dispatchers.IO) {
    val o = JSONObject(ApiClient.request("GET", "/challenges", null, token))
    val list = mutableListOf<Challenge>()
    val arr = o.optJSONArray("challenges")
    // An absent array yields an empty list.
    if (arr != null) for (i in 0 until arr.length()) list.add(ApiClient.parseChallenge(arr.getJSONObject(i)))
    list
}
