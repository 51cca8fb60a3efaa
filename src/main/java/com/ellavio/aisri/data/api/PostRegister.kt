package com.ellavio.aisri.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** POST /auth/register {email, password[, name]}; the name is sent only when not blank. */
@Throws(ApiException::class)
suspend fun ApiClient.registerIo(email: String, password: String, name: String? = null): Unit =
    withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("email", email)
            .put("password", password)
            .apply { if (!name.isNullOrBlank()) put("name", name) }
        // Sent with no auth token. The response is ignored; failure reaches the caller only as a
        // thrown exception.
        ApiClient.request("POST", "/auth/register", body, null)
    }
