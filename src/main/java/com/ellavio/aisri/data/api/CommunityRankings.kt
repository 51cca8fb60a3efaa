/*
 * Groups ranking entries, an optional separate entry, and the tab they belong to.
 */
package com.ellavio.aisri.data.api

data class CommunityRankings(
    val entries: List<RankingEntry>,
    val myRank: RankingEntry?,
    val tab: String,
)
