/*
 * Holds one comment on a session: a numeric id, the author's name and role, the message, and a
 * creation time kept as a string.
 */
package com.ellavio.aisri.data.api

data class SessionComment(
    val id: Long,
    val authorName: String,
    val authorRole: String,
    val message: String,
    val createdAt: String
)
