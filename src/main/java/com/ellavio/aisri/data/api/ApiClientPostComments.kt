package com.ellavio.aisri.data.api

import org.json.JSONObject

// Comments on a feed post; any failure yields an empty list.
internal suspend fun postCommentsIo(postId: String, token: String): List<PostComment> {
    val root = runCatching {
        JSONObject(ApiClient.request("GET", "/feed/posts/$postId/comments", token = token))
    }.getOrNull() ?: return emptyList()
    // A response without a comments array counts as no comments.
    val arr = root.optJSONArray("comments") ?: return emptyList()
    // Comments keep the order of the response array.
    return (0 until arr.length()).map { ApiClient.parsePostComment(arr.getJSONObject(it)) }
}
