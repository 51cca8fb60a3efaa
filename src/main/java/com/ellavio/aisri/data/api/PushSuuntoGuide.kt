package com.ellavio.aisri.data.api

import org.json.JSONObject

/**
 * Asks the backend to push the workout guide to Suunto and returns the name it
 * reports ("workout" when none is given), or null when the request fails.
 */
internal class PushSuuntoGuide(private val token: String) : () -> String? {
    override fun invoke(): String? = runCatching {
        val r = JSONObject(
            ApiClient.request("POST", "/auth/suunto/push-guide", JSONObject(), token),
        )
        // A reply without a name still counts as success. Only request or parse failures give
        // null.
        optStringOrNull(r, "name") ?: "workout"
    }.getOrNull()

}
