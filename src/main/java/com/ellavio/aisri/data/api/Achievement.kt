package com.ellavio.aisri.data.api

/** One badge with its group, tier, earned state and progress. */
data class Achievement(
    val id: String,
    val group: String,
    val tier: String,
    val title: String,
    val detail: String,
    val earned: Boolean,
    val progress: Double,
    val earnedDate: String?,
)
