package com.ellavio.aisri.data.api

import org.json.JSONObject

/**
 * "Send to Strava": asks the backend to push an activity to Strava. Returns true
 * when the status is queued / already / in_progress, false otherwise or on failure.
 */
internal class PushToStrava(private val activityId: Long, private val token: String) : () -> Boolean {
    /**
     * Network and parse errors also give false, the same as an unaccepted status.
     */
    override fun invoke(): Boolean = runCatching {
        val r = JSONObject(
            ApiClient.request(
                "POST",
                "/profile/activities/$activityId/push-to-strava",
                JSONObject(),
                token,
            ),
        )
        // Repeat pushes answered "already" or "in_progress" count as success. A missing status
        // reads as an empty string, so the result is false.
        r.optString("status") in listOf("queued", "already", "in_progress")
    }.getOrDefault(false)
}
