/*
 * GETs a path as a JSONObject; request or parse failures yield null.
 */
package com.ellavio.aisri.data.api

import org.json.JSONObject

internal suspend fun ApiClient.getJsonIo(path: String, token: String): JSONObject? =
    runCatching { JSONObject(request("GET", path, null, token)) }.getOrNull()
