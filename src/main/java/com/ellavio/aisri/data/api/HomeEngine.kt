package com.ellavio.aisri.data.api

/** Engine index + threshold pace, with the device's VO₂max and threshold pace. */
data class HomeEngine(
    val hasData: Boolean,
    val engine: Double? = null,
    val thresholdPace: String? = null,
    val deviceVo2max: Double? = null,
    val deviceSource: String? = null,
    val deviceThresholdPace: String? = null
)
