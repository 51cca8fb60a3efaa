/*
 * Requests AISRI history with limit as a query parameter and maps each entry to an assessment date
 * and index.
 */
package com.ellavio.aisri.data.api

import org.json.JSONObject

internal suspend fun aisriHistoryIo(limit: Int, token: String): List<AisriHistPoint> {
    val body = ApiClient.request("GET", "/profile/aisri/history?limit=$limit", null, token)
    // A missing history array gives an empty list, while request or JSON errors propagate.
    val arr = JSONObject(body).optJSONArray("history") ?: return emptyList()
    val out = ArrayList<AisriHistPoint>()
    for (i in 0 until arr.length()) {
        val o = arr.getJSONObject(i)
        out += AisriHistPoint(o.optString("assessed_at"), o.optIntOrNull("aisri_index"))
    }
    return out

}
