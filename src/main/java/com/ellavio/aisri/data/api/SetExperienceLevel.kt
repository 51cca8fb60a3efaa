/*
 * Saves the athlete's experience level on the IO dispatcher, returning true when the request
 * returns and false when it throws.
 */
package com.ellavio.aisri.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Stored via the schedule endpoint.
suspend fun setExperienceLevelIo(level: String, token: String): Boolean =
    withContext(Dispatchers.IO) {
        // An expired session also becomes false here, whereas setScheduleIo rethrows it on the
        // same endpoint.
        runCatching {
            ApiClient.request(
                "POST", "/profile/schedule",
                JSONObject().put("experience_level", level), token,
            )
        }.map { true }.getOrDefault(false)
    }
