/*
 * Immutable result of a join call: two status flags, a progress value and a completion flag.
 */
package com.ellavio.aisri.data.api

data class ChallengeJoinResult(
    val joined: Boolean,
    val created: Boolean,
    val myProgress: Double,
    val myCompleted: Boolean,
)
