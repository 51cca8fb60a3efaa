/*
 * Fetches the drill catalogue and turns each object in the response's `drills` array into a Drill,
 * giving an empty list when the array is missing.
 */
package com.ellavio.aisri.data.api

import org.json.JSONObject

suspend fun drillsRequest(token: String): List<Drill> {
    val body = ApiClient.request("GET", "/drills", null, token)
    val arr = JSONObject(body).optJSONArray("drills")
    val out = mutableListOf<Drill>()
    if (arr != null) for (i in 0 until arr.length()) {
        val o = arr.getJSONObject(i)
        // Each `how_to` entry is read as a string, so ["a","b"] becomes listOf("a","b"); an absent
        // array gives an empty list.
        val howTo = o.optJSONArray("how_to")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()
        out.add(Drill(
            id = o.optString("id"), name = o.optString("name"),
            category = o.optString("category"),
            sets = o.optInt("default_sets", 0),
            repsText = o.optString("default_reps_text"),
            cue = o.optString("cue"), howTo = howTo))
    }
    return out
}
