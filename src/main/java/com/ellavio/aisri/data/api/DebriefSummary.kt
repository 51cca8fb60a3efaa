/*
 * Immutable summary with an optional name, distance, form score, band and message, plus issue and
 * positive lists.
 */
package com.ellavio.aisri.data.api

data class DebriefSummary(
    val name: String?,
    val distanceKm: Double?,
    val formScore: Int?,
    val formBand: String?,
    val issues: List<String>,
    val positives: List<String>,
    val coachMessage: String?,
)
