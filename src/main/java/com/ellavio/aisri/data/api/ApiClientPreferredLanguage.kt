package com.ellavio.aisri.data.api

import org.json.JSONObject

// Only "en" and "ta" are accepted; anything else, or a failure, yields null.
internal suspend fun preferredLanguageIo(token: String): String? =
    runCatching {
        val root = JSONObject(ApiClient.request("GET", "/profile/details", token = token))
        // Trimmed and lowercased before the check, so " TA " yields "ta". Blank or unlisted values
        // become null.
        root.optString("preferred_language", "")
            .trim()
            .lowercase()
            .takeIf { it == "en" || it == "ta" }
    }.getOrNull()
