/*
 * Holds one labelled row of planned, actual and difference values, each kept as nullable text;
 * WorkoutAccuracy lists these for distance and pace.
 */
package com.ellavio.aisri.data.api

data class WaRow(
    val label: String,
    val planned: String?,
    val actual: String?,
    val delta: String?,
)
