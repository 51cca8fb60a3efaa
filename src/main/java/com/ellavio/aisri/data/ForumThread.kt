/*
 * Forum post record in which only the vote count, vote flag and replies can change.
 */
package com.ellavio.aisri.data

data class ForumThread(
    val id: Long,
    val topic: String,
    val title: String,
    val body: String,
    val author: String,
    val createdAtIso: String,
    var upvotes: Int,
    var upvotedByMe: Boolean,
    val replies: MutableList<ForumReply>,
)
