/*
 * Holds one social feed post: author, optional text and photo, optional activity metrics such as
 * distance and pace, plus kudos and comment counts.
 */
package com.ellavio.aisri.data.api

data class FeedPost(
    val id: String, val authorId: String, val authorName: String,
    val authorAvatar: String?, val text: String?, val photo: String?,
    val sport: String?, val activityId: Long?, val createdAt: String,
    val kudosCount: Int, val kudosByMe: Boolean, val commentCount: Int,
    val distanceKm: Double?, val pace: String?, val durationMin: Double?, val avgHr: Double?,
)
