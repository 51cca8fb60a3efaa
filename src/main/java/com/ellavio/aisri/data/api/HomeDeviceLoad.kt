package com.ellavio.aisri.data.api

/** Device training load: short / long / ratio / status. */
data class HomeDeviceLoad(
    val hasData: Boolean,
    val short: Double? = null,
    val long: Double? = null,
    val ratio: Double? = null,
    val status: String? = null,
    val source: String? = null
)
