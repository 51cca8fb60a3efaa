package com.ellavio.aisri.data.api

import com.squareup.moshi.Json

// ─────────────────────────── Pace zones ────────────────────────────────
// VDOT with its training pace zones and race equivalents.
data class CoachPaces(
    val vdot: Double?,
    val zones: List<PaceZone>,
    val equivalents: List<RaceEquivalent>,
    // Defaults to empty when absent.
    @Json(name = "pace_table") val paceTable: List<com.ellavio.aisri.data.api.PaceTableGroup> = emptyList(),
)
