/*
 * Loads up to `limit` feed posts; a failed request, an unparseable body or a missing `posts` array
 * gives an empty list.
 */
package com.ellavio.aisri.data.api

import org.json.JSONObject

suspend fun feedPostsRequest(limit: Int, token: String?): List<FeedPost> {
    val body = runCatching { JSONObject(ApiClient.request("GET", "/feed/posts?limit=$limit", null, token)) }.getOrNull()
        ?: return emptyList()
    val arr = body.optJSONArray("posts") ?: return emptyList()
    return (0 until arr.length()).map { ApiClient.parseFeedPost(arr.getJSONObject(it)) }
}
