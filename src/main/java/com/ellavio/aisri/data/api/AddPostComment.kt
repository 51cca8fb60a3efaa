/*
 * Posts a comment's text to a post and returns the parsed comment.
 */
package com.ellavio.aisri.data.api

import org.json.JSONObject

internal suspend fun addPostCommentIo(
    postId: String, text: String, token: String
): PostComment? {
    // Any request or JSON failure returns null instead of throwing.
    val o = runCatching {
        JSONObject(ApiClient.request("POST", "/feed/posts/$postId/comments", JSONObject().put("text", text), token))
    }.getOrNull() ?: return null
    return ApiClient.parsePostComment(o)

}
