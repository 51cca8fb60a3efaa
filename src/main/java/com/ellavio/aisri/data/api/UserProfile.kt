/*
 * Holds a user's identity, training details, per-service connection flags, optional stats and
 * follow counts.
 */
package com.ellavio.aisri.data.api

data class UserProfile(
    val id: String,
    val email: String,
    val displayName: String?,
    val role: String?,
    val age: Int?,
    val weeklyMileageKm: Double?,
    val stravaConnected: Boolean,
    val garminConnected: Boolean,
    val suuntoConnected: Boolean = false,
    val corosConnected: Boolean = false,
    val stats: ProfileStats?,
    val bio: String?,
    val avatarUrl: String?,
    val runningLevel: String? = null,
    val coachingTone: String? = null,
    val followersCount: Int = 0,
    val followingCount: Int = 0,
    val isFollowing: Boolean = false,
)
