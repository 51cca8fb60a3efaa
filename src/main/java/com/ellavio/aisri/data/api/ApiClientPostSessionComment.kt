package com.ellavio.aisri.data.api

import org.json.JSONObject

/** Post an Athlete Comments note on a session. Returns true on success, false on any failure. */
internal suspend fun postSessionCommentIo(
    message: String, userId: String, date: String, token: String,
): Boolean = runCatching {
    // The response body is ignored. Success means only that request returned without throwing.
    ApiClient.request(
        "POST",
        "/coach-kura/athletes/$userId/sessions/$date/comments",
        JSONObject().put("message", message),
        token,
    )
    true
}.getOrElse { false }
