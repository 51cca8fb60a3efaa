/*
 * Holds one ranking row: its rank, the athlete's id and name, and optional profile and performance
 * values.
 */
package com.ellavio.aisri.data.api

data class RankingEntry(
    val rank: Int,
    val athleteId: String,
    val name: String,
    val avatarUrl: String?,
    val gender: String?,
    val ageBand: String?,
    val country: String?,
    val vdot: Double?,
    val resultTime: String?,
    val weeklyKm: Double?,
    val isMe: Boolean,
)
