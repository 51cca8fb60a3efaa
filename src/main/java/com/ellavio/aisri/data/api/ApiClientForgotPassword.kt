/*
 * Posts the email to forgot-password with no token and discards the response.
 */
package com.ellavio.aisri.data.api

import org.json.JSONObject

internal suspend fun ApiClient.forgotPasswordIo(email: String) {
    request(
        "POST",
        "/auth/forgot-password",
        JSONObject().put("email", email),
        null
    )
}
