package com.ellavio.aisri.data.api

import org.json.JSONObject

/** POST /auth/invite — returns the invite link for the given email, if any. */
suspend fun inviteAthleteIo(email: String, token: String): String? {
    // Request and parse errors propagate to the caller.
    val j = JSONObject(ApiClient.request("POST", "/auth/invite", JSONObject().put("email", email), token))
    return j.optStringOrNull("invite_link")
}
