/*
 * Carries a challenge's definition, target and unit, badge display fields, participant count, and
 * the caller's joined state and progress.
 */
package com.ellavio.aisri.data.api

/**
 * No field has a default, so every argument must be passed; only the nullable ones may be null.
 */
data class Challenge(
    val id: String,
    val slug: String,
    val title: String,
    val description: String,
    val kind: String,
    val targetValue: Double,
    val unit: String,
    val scope: String,
    val region: String?,
    val badgeKey: String?,
    val badgeEmoji: String?,
    val badgeLabel: String?,
    val endDate: String?,
    val participantCount: Int,
    val joined: Boolean,
    val myProgress: Double,
    val myCompleted: Boolean,
)
