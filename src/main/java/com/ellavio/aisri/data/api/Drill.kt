/*
 * Immutable drill record with category, set count, reps text, cue and ordered how-to steps.
 */
package com.ellavio.aisri.data.api

data class Drill(
    val id: String,
    val name: String,
    val category: String,
    val sets: Int,
    val repsText: String,
    val cue: String,
    val howTo: List<String>,
)
