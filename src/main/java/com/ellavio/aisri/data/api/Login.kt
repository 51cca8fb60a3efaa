/*
 * Logs in with email and password, sending no token, and returns the access_token string from the
 * response.
 */
package com.ellavio.aisri.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun loginIo(email: String, password: String): String = withContext(Dispatchers.IO) {
    val body = JSONObject()
        .put("email", email)
        .put("password", password)

    val response = ApiClient.request("POST", "/auth/login", body, null)
    // getString throws if access_token is missing.
    JSONObject(response).getString("access_token")
}
