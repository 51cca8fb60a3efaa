/*
 * Holds a workout target as a kind string and an integer value, defaulting to "time" and 600.
 */
package com.ellavio.aisri.data.api

data class WorkoutTarget(
    val kind: String = "time",
    val value: Int = 600,
)
