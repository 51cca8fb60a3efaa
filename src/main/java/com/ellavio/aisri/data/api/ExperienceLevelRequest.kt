package com.ellavio.aisri.data.api

import org.json.JSONObject

/**
 * Reads `experience_level` from the athlete's schedule profile; null when the
 * request or parsing fails or the field is missing.
 */
suspend fun experienceLevelRequest(token: String?): String? =
    runCatching {
        // Network and JSON failures both end up as null, the same as an unset level.
        val data = JSONObject(ApiClient.request("GET", "/profile/schedule", null, token))
        data.optStringOrNull("experience_level")
    }.getOrNull()
