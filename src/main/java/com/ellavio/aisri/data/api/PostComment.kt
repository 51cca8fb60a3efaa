/*
 * Holds one post comment, its author, and whether the viewer wrote it.
 */
package com.ellavio.aisri.data.api

/**
 * createdAt stays a plain string, unparsed; authorAvatar may be null.
 */
data class PostComment(
    val id: String,
    val body: String,
    val authorName: String,
    val authorAvatar: String?,
    val isMine: Boolean,
    val createdAt: String
)
