/*
 * One immutable leaderboard row, carrying rank, athlete identity, an optional avatar URL,
 * progress, completion and an isMe marker.
 */
package com.ellavio.aisri.data.api

data class ChallengeLeaderRow(
    val rank: Int,
    val athleteId: String,
    val name: String,
    val avatarUrl: String?,
    val progressValue: Double,
    val completed: Boolean,
    val isMe: Boolean,
)
