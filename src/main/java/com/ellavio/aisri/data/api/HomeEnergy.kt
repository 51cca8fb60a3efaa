package com.ellavio.aisri.data.api

/** Energy score for a date, with the device's high / low values. */
data class HomeEnergy(
    val hasData: Boolean,
    val score: Int? = null,
    val date: String? = null,
    val deviceHigh: Int? = null,
    val deviceLow: Int? = null,
    val deviceSource: String? = null,
    val deviceDate: String? = null
)
