package com.ellavio.aisri.data.api

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Strava sync that returns the server's message verbatim, or null on failure.
internal suspend fun CoroutineScope.syncStravaDetailedIo(token: String): String? = runCatching {
    val res = JSONObject(
        ApiClient.request(
            "POST",
            "/auth/strava/sync-activities?per_page=200",
            JSONObject(),
            token
        )
    )
    // Returns null both on failure and when no message is present.
    res.optStringOrNull("message")
}.getOrNull()
