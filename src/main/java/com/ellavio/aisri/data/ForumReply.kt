/*
 * Holds one forum reply; only its upvote count and own-vote flag can change in place.
 */
package com.ellavio.aisri.data

data class ForumReply(
    val id: Long,
    val author: String,
    val body: String,
    val createdAtIso: String,
    var upvotes: Int,
    var upvotedByMe: Boolean,
)
