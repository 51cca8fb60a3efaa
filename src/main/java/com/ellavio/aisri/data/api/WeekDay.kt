/*
 * Describes one dated day of a week, with flags for whether it has a workout and whether that was
 * completed, plus optional text.
 */
package com.ellavio.aisri.data.api

data class WeekDay(
    val date: String,
    val hasWorkout: Boolean,
    val label: String?,
    val detail: String?,
    val type: String?,
    val completed: Boolean,
)
