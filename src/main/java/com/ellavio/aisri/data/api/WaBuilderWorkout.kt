/*
 * Combines warm, cool and notes text with an ordered list of WaBuilderSet entries.
 */
package com.ellavio.aisri.data.api

data class WaBuilderWorkout(
    val warm: String,
    val cool: String,
    val notes: String,
    val sets: List<WaBuilderSet>,
)
