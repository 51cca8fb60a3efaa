/*
 * Labelled leaderboard with an athlete total, ranked entries and an optional myRank entry.
 */
package com.ellavio.aisri.data.api

data class Leaderboard(
    val periodLabel: String,
    val totalAthletes: Int,
    val entries: List<LeaderEntry>,
    val myRank: LeaderEntry?,
)
