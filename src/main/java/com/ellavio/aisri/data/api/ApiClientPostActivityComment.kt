/*
 * Posts a comment on an activity and returns the parsed comment, or null if the request or parsing
 * fails.
 */
package com.ellavio.aisri.data.api

import org.json.JSONObject

internal suspend fun postActivityCommentIo(
    body: String,
    activityId: Long,
    token: String,
): ActivityCommentItem? {
    val payload = JSONObject().apply { put("body", body) }
    // Any exception, including a failed request or unparsable JSON, collapses to null.
    val root = runCatching {
        JSONObject(ApiClient.request("POST", "/profile/activities/$activityId/comments", payload, token))
    }.getOrNull() ?: return null
    return ApiClient.parseComment(root)
}
