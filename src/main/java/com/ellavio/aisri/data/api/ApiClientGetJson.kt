package com.ellavio.aisri.data.api

import org.json.JSONObject

/**
 * Any request or parse failure is swallowed and returned as null.
 */
private suspend fun ApiClient.getJson(path: String, token: String): JSONObject? =
    runCatching { JSONObject(request("GET", path, null, token)) }.getOrNull()
