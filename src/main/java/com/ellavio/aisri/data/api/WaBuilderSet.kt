/*
 * Describes one repeated set; value and recValue are strings, each paired with its own byTime
 * flag.
 */
package com.ellavio.aisri.data.api

data class WaBuilderSet(
    val reps: Int,
    val value: String,
    val byTime: Boolean,
    val effortZone: String,
    val pace: String,
    val kind: String,
    val recValue: String,
    val recByTime: Boolean,
)
