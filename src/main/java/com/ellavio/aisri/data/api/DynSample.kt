package com.ellavio.aisri.data.api

/**
 * One dated sample value of a [DynMetric].
 */
data class DynSample(
    val date: String,
    val value: Double,
)
