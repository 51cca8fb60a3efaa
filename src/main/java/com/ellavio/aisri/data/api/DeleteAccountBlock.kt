package com.ellavio.aisri.data.api

import org.json.JSONObject

/**
 * DELETE /profile/account → Result<String>.
 *
 * Returns the server's confirmation message on success, or a default message when the
 * response has none. Rethrows AuthExpiredException; any other exception becomes a failure.
 */
internal fun deleteAccountBlock(token: String): Result<String> {
    return try {
        val json = ApiClient.request("DELETE", "/profile/account", null, token)
        val obj = JSONObject(json)
        // The response body matters only for its optional message.
        Result.success(obj.optStringOrNull("message") ?: "Your account has been deleted.")
    } catch (e: AuthExpiredException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
}
