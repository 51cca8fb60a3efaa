package com.ellavio.aisri.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** POST /auth/reset-password {token, new_password}. The response body is not parsed. */
@Throws(ApiException::class)
suspend fun ApiClient.resetPasswordIo(resetToken: String, newPassword: String): Unit =
    withContext(Dispatchers.IO) {
        val body = JSONObject().put("token", resetToken).put("new_password", newPassword)
        // Sent with no auth token; the reset token goes only in the body. Failures throw.
        ApiClient.request("POST", "/auth/reset-password", body, null)
    }
