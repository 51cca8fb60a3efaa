/*
 * Groups a run's splits with an optional total time and note; intervals default to an empty list
 * and isIntervalRun to false when they are not supplied.
 */
package com.ellavio.aisri.data.api

data class RunSplits(
    val hasSplits: Boolean,
    val totalTime: String?,
    val note: String?,
    val splits: List<RunSplit>,
    val intervals: List<RunInterval> = emptyList(),
    val isIntervalRun: Boolean = false
)
