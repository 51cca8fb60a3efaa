package com.ellavio.aisri.data.api

/** Report card summarising training over a period. */
data class ReportCard(
    val period: String,
    val engine: Int?,
    val engineInsight: String?,
    val zones: List<ZonePct>,
    val consistencyPct: Int?,
    val runDays: Int,
    val expectedDays: Int,
    val consistencyBasis: String,
    val accOverall: Int?,
    val accPaces: Int?,
    val accDistance: Int?,
    val scoredWorkouts: Int,
    val accPerZone: List<ZonePct>,
    val runs: Int,
    val km: Double,
    val timeMin: Int,
    val elevM: Int,
    val avgHr: Int?,
    val cross: Int,
    val acwr: Double?,
    // Read by the report card sheet; the report-card reply carries no such keys, so they stay null.
    val distributionInsight: String? = null,
    val phaseInsight: String? = null,
    val readinessPct: Int? = null,
    val phaseSummary: String? = null,
)
