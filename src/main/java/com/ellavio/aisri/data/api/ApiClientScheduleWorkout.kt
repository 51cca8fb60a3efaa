/*
 * Posts a date body to the workout's schedule path and returns true when that completes, or false
 * for any thrown error, so callers never see the exception.
 */
package com.ellavio.aisri.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Move a workout onto a date. */
suspend fun ApiClient.scheduleWorkoutIo(id: String, dateIso: String, token: String): Boolean =
    withContext(Dispatchers.IO) {
        try {
            request("POST", "/workouts/$id/schedule",
                JSONObject().put("date", dateIso), token = token)
            true
        } catch (_: Throwable) { false }
    }
