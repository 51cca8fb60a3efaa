/*
 * Creates a feed post from the fields given and returns the parsed post, or null if the request
 * fails or its response is not a JSON object.
 */
package com.ellavio.aisri.data.api

import org.json.JSONObject

internal suspend fun createPostIo(
    text: String?,
    photo: String?,
    sport: String?,
    activityId: Long?,
    token: String?,
): FeedPost? {
    val body = JSONObject()
    // Null or blank text, photo and sport are omitted, so the body can end up empty.
    text?.takeIf { it.isNotBlank() }?.let { body.put("text", it) }
    photo?.takeIf { it.isNotBlank() }?.let { body.put("photo", it) }
    sport?.takeIf { it.isNotBlank() }?.let { body.put("sport", it) }
    if (activityId != null) body.put("activity_id", activityId)
    val resp = runCatching { JSONObject(ApiClient.request("POST", "/feed/posts", body, token)) }.getOrNull()
        ?: return null
    return ApiClient.parseFeedPost(resp)
}
