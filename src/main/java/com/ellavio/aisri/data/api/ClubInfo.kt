/*
 * Immutable club summary in which coachName may be null while memberCount is always present.
 */
package com.ellavio.aisri.data.api

data class ClubInfo(
    val id: String,
    val name: String,
    val coachName: String?,
    val memberCount: Int,
)
