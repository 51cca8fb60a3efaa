/*
 * Describes one schedule day by name, with rest and long-run flags and separate am and pm string
 * lists.
 */
package com.ellavio.aisri.data.api

data class ScheduleDay(
    val day: String,
    val rest: Boolean,
    val longRun: Boolean,
    val am: List<String>,
    val pm: List<String>
)
