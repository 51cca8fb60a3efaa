package com.ellavio.aisri.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Registers this install's device token (`{token, platform}`). Returns false on any failure. */
suspend fun ApiClient.registerDeviceTokenIo(deviceToken: String, platform: String, token: String?): Boolean =
    withContext(Dispatchers.IO) {
        val body = JSONObject().put("token", deviceToken).put("platform", platform)
        // Any thrown error becomes false, and any reply that does not throw counts as success.
        runCatching { ApiClient.request("POST", "/profile/device-token", body, token) }
            .map { true }.getOrDefault(false)
    }
