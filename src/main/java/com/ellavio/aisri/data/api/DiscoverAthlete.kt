/*
 * Immutable athlete record with id, name, optional avatar, mutual count and following flag.
 */
package com.ellavio.aisri.data.api

data class DiscoverAthlete(
    val userId: String,
    val name: String,
    val avatar: String?,
    val mutualCount: Int,
    val isFollowing: Boolean,
)
