package com.ellavio.aisri.data.api

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Save pillar values; returns false if the request fails.
internal suspend fun CoroutineScope.submitPillarsIo(values: Map<String, Any>, token: String): Boolean {
    val body = JSONObject()
    for ((k, v) in values) body.put(k, v)
    return runCatching {
        // Any exception from the request becomes false; the response body is ignored.
        ApiClient.request("POST", "/profile/pillars", body, token)
        true
    }.getOrDefault(false)
}
