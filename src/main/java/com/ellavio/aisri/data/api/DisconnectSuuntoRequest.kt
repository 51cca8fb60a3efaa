package com.ellavio.aisri.data.api

import org.json.JSONObject

/** Disconnects the Suunto account; false when the request fails. */
suspend fun disconnectSuuntoRequest(token: String): Boolean = runCatching {
    // The response body is ignored, and any thrown error becomes false.
    ApiClient.request("POST", "/auth/suunto/disconnect", JSONObject(), token)
    true
}.getOrDefault(false)
