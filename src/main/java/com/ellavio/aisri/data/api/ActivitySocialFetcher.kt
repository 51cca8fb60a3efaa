/*
 * Reads the social endpoint for one activity id and builds ActivitySocial from its kudo count,
 * own-kudo flag and parsed comments.
 */
package com.ellavio.aisri.data.api

import org.json.JSONObject

/**
 * Kudos and comments for an activity; null when the request fails.
 */
class ActivitySocialFetcher(private val activityId: Long, private val token: String) {
    suspend operator fun invoke(): ActivitySocial? {
        val j = runCatching {
            JSONObject(ApiClient.request("GET", "/profile/activities/$activityId/social", token = token))
        }.getOrNull() ?: return null
        val arr = j.optJSONArray("comments")
        val comments = buildList {
            // Each element goes to ApiClient.parseComment, and a missing comments array leaves the
            // list empty.
            if (arr != null) for (i in 0 until arr.length()) add(ApiClient.parseComment(arr.getJSONObject(i)))
        }
        return ActivitySocial(j.optInt("kudos_count", 0), j.optBoolean("my_kudo", false), comments)
    }
}
