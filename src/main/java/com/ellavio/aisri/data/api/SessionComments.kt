/*
 * Fetches one session's comment thread on the IO dispatcher and turns each element into a
 * SessionComment; a failed request or a body of neither shape gives an empty list.
 */
package com.ellavio.aisri.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Comment thread for one of the athlete's sessions. The API may return a bare
// JSON array or {"comments": [...]}; both are handled.
suspend fun sessionCommentsIo(userId: String, date: String, token: String): List<SessionComment> =
    withContext(Dispatchers.IO) {
        // runCatching catches every throwable, including an expired session, so callers see an
        // empty list rather than an error.
        val raw = runCatching {
            ApiClient.request("GET", "/coach-kura/athletes/$userId/sessions/$date/comments", null, token)
        }.getOrNull() ?: return@withContext emptyList()
        // The bare array parse is tried first; optJSONArray returns null when "comments" is
        // missing or not an array, which also ends in an empty list.
        val arr = runCatching { JSONArray(raw) }.getOrNull()
            ?: runCatching { JSONObject(raw).optJSONArray("comments") }.getOrNull()
            ?: return@withContext emptyList()
        buildList {
            for (i in 0 until arr.length()) {
                // getJSONObject throws for a non-object element, and that is not caught; opt
                // getters turn a missing id into 0 and missing strings into "".
                val o = arr.getJSONObject(i)
                add(
                    SessionComment(
                        id = o.optLong("id"),
                        authorName = o.optString("author_name"),
                        authorRole = o.optString("author_role"),
                        message = o.optString("message"),
                        createdAt = o.optString("created_at"),
                    )
                )
            }
        }
    }
