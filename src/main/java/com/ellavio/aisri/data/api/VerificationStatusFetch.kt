package com.ellavio.aisri.data.api

import org.json.JSONObject

/**
 * Current email-verification state of the account. Returns (email, verified).
 */
suspend fun verificationStatusFetch(token: String): Pair<String, Boolean> {
    val obj = JSONObject(ApiClient.request("GET", "/auth/verification-status", token = token))
    // A missing email becomes an empty string, and a missing flag counts as unverified.
    return obj.optString("email") to obj.optBoolean("email_verified", false)
}
