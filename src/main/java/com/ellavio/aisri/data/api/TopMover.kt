/*
 * Holds an athlete's identity, an optional VDOT and a required VDOT change.
 */
package com.ellavio.aisri.data.api

data class TopMover(
    val athleteId: String,
    val name: String,
    val avatarUrl: String?,
    val country: String?,
    val vdot: Double?,
    val vdotDelta: Double,
)
