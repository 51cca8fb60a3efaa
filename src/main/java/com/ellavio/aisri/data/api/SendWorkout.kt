/*
 * Asks the server to send one workout to a device on the IO dispatcher and maps the JSON reply
 * into a WorkoutSendResult; request and parse failures are not caught and reach the caller.
 */
package com.ellavio.aisri.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun sendWorkoutIo(id: String, device: String, token: String): WorkoutSendResult =
    withContext(Dispatchers.IO) {
        val body = JSONObject().put("device", device)
        val r = JSONObject(ApiClient.request("POST", "/workouts/$id/send", body, token))
        // A reply without "ok" counts as success, and message falls back to "name".
        WorkoutSendResult(
            ok = r.optBoolean("ok", true),
            url = listOf("url", "download_url", "fit_url").firstNotNullOfOrNull { r.optStringOrNull(it) },
            reason = r.optStringOrNull("reason"),
            message = r.optStringOrNull("message") ?: r.optStringOrNull("name")
        )
    }
