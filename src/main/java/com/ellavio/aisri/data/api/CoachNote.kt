/*
 * Coach message decoded by Moshi; createdAt is kept as an unparsed string.
 */
package com.ellavio.aisri.data.api

import com.squareup.moshi.Json

data class CoachNote(
    @Json(name = "coach_name") val coachName: String,
    val persona: String,
    val message: String,
    val seen: Boolean,
    @Json(name = "created_at") val createdAt: String,
)
