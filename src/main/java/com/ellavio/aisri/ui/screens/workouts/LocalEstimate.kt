/*
 * Immutable value grouping two integers with a list of integer pairs, compared field by field.
 */
package com.ellavio.aisri.ui.screens.workouts

data class LocalEstimate(val durationS: Int, val distanceM: Int, val profile: List<Pair<Int, Int>>)
