/*
 * One ranked leaderboard row; discipline score, band and avatar URL may be null.
 */
package com.ellavio.aisri.data.api

data class LeaderEntry(
    val rank: Int,
    val name: String,
    val isMe: Boolean,
    val totalKm: Double,
    val activities: Int,
    val disciplineScore: Int?,
    val disciplineBand: String?,
    val avatarUrl: String? = null,
)
