package com.ellavio.aisri.data.api

/**
 * One activity shared to a group's feed, with its stats, kudos and comments
 * plus who shared it.
 */
data class GroupFeedItem(
    val activityId: Long,
    val athleteName: String,
    val athleteInitials: String,
    val isMe: Boolean,
    val name: String,
    val date: String,
    val distanceKm: Double,
    val durationMin: Double,
    val pace: String?,
    val avgHr: Double?,
    val kudosCount: Int,
    val commentCount: Int,
    val myKudo: Boolean,
    val polyline: String? = null,
    val avatarUrl: String? = null,
)
