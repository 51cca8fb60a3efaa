package com.ellavio.aisri.data.api

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// COROS sync. Returns the server's message (or a summary), null on failure.
internal suspend fun CoroutineScope.syncCorosIo(token: String): String? = runCatching {
    val res = JSONObject(ApiClient.request("POST", "/auth/coros/sync", JSONObject(), token))
    // A server message wins; without one, a summary where missing "inserted" reads as 0.
    res.optStringOrNull("message") ?: "Synced ${res.optInt("inserted", 0)} new runs from COROS."
}.getOrNull()
