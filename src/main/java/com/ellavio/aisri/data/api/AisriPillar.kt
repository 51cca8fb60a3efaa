package com.ellavio.aisri.data.api

/** One pillar of a report with its weight. score may be null. */
data class AisriPillar(val key: String, val score: Double?, val weightPct: Int)
