package com.ellavio.aisri.data.api

/** Heat / humidity conditions at the athlete's location. */
data class HeatInfo(
    val available: Boolean,
    val tempC: Double?,
    val humidityPct: Int?,
    /** "Feels like" temperature (°C); null when not available. */
    val apparentTempC: Double?,
    val dewPointC: Double?,
    val heatBand: String?,
    val paceAdjustPct: Int?,
    val advice: String?,
    val locationLabel: String?,
    val windSpeedKph: Double? = null,
    val windDir: String? = null,
    /** Human-readable current condition label (e.g. "Clear sky"). */
    val conditionLabel: String? = null,
)
