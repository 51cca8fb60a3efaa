/*
 * Bundles one challenge with its leaderboard rows and an optional, nullable basis string.
 */
package com.ellavio.aisri.data.api

data class ChallengeDetail(
    val challenge: Challenge,
    val leaderboard: List<ChallengeLeaderRow>,
    val leaderboardBasis: String?,
)
