package com.ellavio.aisri.data.api

import org.json.JSONObject

/**
 * POST /auth/strava/disconnect → Boolean.
 *
 * Removes the caller's Strava connection server-side. Returns true when the call succeeded
 * and false on any failure.
 */
internal fun disconnectStravaBlock(token: String): Boolean = try {
    // Sends an empty JSON object as the body; the response is ignored.
    ApiClient.request("POST", "/auth/strava/disconnect", JSONObject(), token)
    true
} catch (_: Throwable) { false }
