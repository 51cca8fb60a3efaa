/*
 * Sends an empty JSON body to the post's kudos endpoint and returns the server's kudos state, or
 * null on failure.
 */
package com.ellavio.aisri.data.api

import org.json.JSONObject

internal suspend fun postKudosIo(postId: String, token: String): Pair<Boolean, Int>? =
    runCatching {
        val resp = JSONObject(ApiClient.request("POST", "/feed/posts/$postId/kudos", JSONObject(), token))
        // Missing fields fall back to false and 0.
        resp.optBoolean("kudos_by_me", false) to resp.optInt("kudos_count", 0)
    }.getOrNull()
