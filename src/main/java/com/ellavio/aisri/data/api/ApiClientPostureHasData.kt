/*
 * Reports whether posture data exists; a failed request, bad JSON or missing has_data all read as
 * false.
 */
package com.ellavio.aisri.data.api

import org.json.JSONObject

internal suspend fun postureHasDataIo(token: String): Boolean =
    runCatching {
        val root = JSONObject(ApiClient.request("GET", "/profile/posture", token = token))
        root.optBoolean("has_data", false)
    }.getOrDefault(false)
