/*
 * Asks the server to sync Suunto activities and reads back how many were stored.
 */
package com.ellavio.aisri.data.api

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Suunto sync. Mirrors syncStrava.
internal suspend fun CoroutineScope.syncSuuntoIo(token: String): Int = runCatching {
    val res = JSONObject(ApiClient.request("POST", "/auth/suunto/sync", JSONObject(), token))
    // Key synced wins over imported.
    res.optInt("synced", res.optInt("imported", 0))
}.getOrDefault(0)
