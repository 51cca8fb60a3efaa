/*
 * Posts an empty JSON body to the Strava sync endpoint and reduces the reply to a count.
 */
package com.ellavio.aisri.data.api

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Strava sync. Returns the synced count, 0 on failure.
internal suspend fun CoroutineScope.syncStravaIo(token: String): Int = runCatching {
    val res = JSONObject(
        ApiClient.request(
            "POST",
            "/auth/strava/sync-activities?per_page=200",
            JSONObject(),
            token
        )
    )
    // Prefers synced, then imported; a reply of {"imported": 4} yields 4.
    res.optInt("synced", res.optInt("imported", 0))
}.getOrDefault(0)
