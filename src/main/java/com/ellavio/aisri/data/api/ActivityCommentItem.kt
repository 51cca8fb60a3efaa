package com.ellavio.aisri.data.api

/** One comment on an activity. */
data class ActivityCommentItem(
    val id: String,
    val body: String,
    val authorName: String,
    val authorAvatar: String?,
    val isMine: Boolean,
    val createdAt: String,
)
