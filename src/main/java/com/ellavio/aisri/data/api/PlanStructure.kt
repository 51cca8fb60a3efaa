package com.ellavio.aisri.data.api

/** The structured workout plan on a plan item. */
data class PlanStructure(
    val title: String,
    val zoneLabel: String?,
    val durationMin: Int,
    val kmLo: Double?,
    val kmHi: Double?,
    val paceLabel: String?,
    val summary: String?,
    val steps: List<StructStep>,
    /** Session type code and effort zone code. */
    val type: String? = null,
    val zoneCode: String? = null,
    val provenance: String? = null,
    /** One-line summary of the session. */
    val summaryLine: String? = null,
    val estTotalKm: Double? = null,
    val estTotalMin: Int? = null,
    val notes: String? = null,
)
