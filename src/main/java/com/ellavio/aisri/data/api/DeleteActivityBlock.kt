package com.ellavio.aisri.data.api

/**
 * DELETE /profile/activities/[id] → Boolean.
 *
 * Returns true when the request succeeded and false on any failure.
 */
internal fun deleteActivityBlock(activityId: Long, token: String): Boolean {
    return try {
        // The response body is ignored; returning without an exception counts as success.
        ApiClient.request("DELETE", "/profile/activities/$activityId", null, token)
        true
    } catch (_: Throwable) {
        false
    }
}
