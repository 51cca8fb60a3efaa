package com.ellavio.aisri.data.api

/** A runner taking part in a race. */
data class RaceParticipant(
    val userId: String,
    val name: String,
    val avatar: String?,
    val isSquad: Boolean,
    val isMe: Boolean,
)
