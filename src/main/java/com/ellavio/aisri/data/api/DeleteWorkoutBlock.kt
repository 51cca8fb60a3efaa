package com.ellavio.aisri.data.api

/**
 * DELETE /workouts/[id] → Boolean.
 *
 * Returns true when the request succeeded; any failure maps to false.
 */
internal fun deleteWorkoutBlock(id: String, token: String): Boolean {
    return try {
        // Any thrown error, including auth expiry, yields false instead of propagating.
        ApiClient.request("DELETE", "/workouts/$id", null, token)
        true
    } catch (_: Throwable) {
        false
    }
}
